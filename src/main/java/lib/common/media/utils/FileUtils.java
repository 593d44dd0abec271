package lib.common.media.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import motivation.reflectly.real4dwallpaper.utils.FileUtil;

/**
 * File helpers of the media library.
 */
public class FileUtils {

    /**
     * Same as the app's FileUtil.copyFile: copies the stream to destPath and closes it.
     */
    public static void copyFile(InputStream is, String destPath) {
        FileUtil.copyFile(is, destPath);
    }

    /**
     * Writes the bitmap as a PNG to path, creating missing folders. Errors are printed.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
