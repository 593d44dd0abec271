/*
 * Holds static helpers for walking view trees, checking on-screen visibility, saving images into
 * shared storage, copying streams and files, creating, deleting and sizing files, reading assets
 * and extracting zip archives. Image saving branches on API level: on Q and above the bytes go
 * into a MediaStore row and the source file is deleted; below Q the file is copied into Downloads,
 * a row pointing at the copy is inserted and a media scan is broadcast. getUpdateTime is the only
 * method with shared state, the offset list and start time that it fills on its first call.
 */
package motivation.reflectly.real4dwallpaper.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class FileUtil {

    /**
     * Filled with 0..9999 on the first getUpdateTime call and never cleared, so that setup runs
     * only once.
     */
    private static List<Long> sOffsetValues = new ArrayList<>();

    /**
     * Set at class load, then reset once when getUpdateTime first fills the offset list.
     */
    private static long sStartTime = System.currentTimeMillis();

    public static List<View> getAllViews(View view){
        return getAllChildViews(view);
    }

    /**
     * Depth-first and pre-order: each child comes right before its own descendants. The root
     * itself is left out, and a view that is not a ViewGroup gives an empty list.
     */
    private static List<View> getAllChildViews(View view) {
        List<View> allchildren = new ArrayList<View>();
        if (view instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) view;
            for (int i = 0; i < vp.getChildCount(); i++) {
                View viewchild = vp.getChildAt(i);
                allchildren.add(viewchild);
                allchildren.addAll(getAllChildViews(viewchild));
            }
        }
        return allchildren;
    }

    public static boolean isOnScreenShow(View v, float percentageX,float percentageY) {
        if (View.GONE == v.getVisibility() || View.INVISIBLE == v.getVisibility()) {
            return false;
        }
        Rect rect = new Rect();
        if (!v.getGlobalVisibleRect(rect)) {
            return false;
        }
        int w = rect.width();
        int h = rect.height();
        // Compares the visible part with a fraction of the measured size. For example, a 200x100
        // view with a 150x100 visible rect and percentageX 0.8 fails because 150 < 160.
        if (w < v.getMeasuredWidth() * percentageX || h < v.getMeasuredHeight() * percentageY) {
            return false;
        }
        return true;
    }



    /**
     * 返回起始时间加上 (int)(100 * x) 次随机取得的偏移量中的最大值
     */
    public static long getUpdateTime(float x) {
        if (sOffsetValues.isEmpty()) {
            sStartTime = System.currentTimeMillis();
            for (int i = 0; i < 10000; i++) {
                sOffsetValues.add((long) i);
            }
        }

        // Each 0.01 of x adds one random draw. With x = 0.5 the result is the start time plus the
        // largest of 50 draws from 0..9999, and x <= 0 gives exactly sStartTime.
        int point = (int) (100 * x);
        long time = 0;
        for (int i = 0; i < point; i++) {
            // Math.random() is below 1, so y always falls in 0..size-1.
            int y = (int) (Math.random() * sOffsetValues.size());
            time = Math.max(sOffsetValues.get(y), time);
        }

        return sStartTime + time;
    }

    public static void saveImage(Context context,File file) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            // insertImage deletes the source file once its bytes are copied into MediaStore.
            insertImage(file.getAbsolutePath(), context);

        }else {
            // When the copy into Downloads fails, nothing is inserted or scanned.
            final Uri insertUri = saveFileToDownload(context, file);
            if (insertUri == null) {
                return;
            }
            ContentValues imageContentvalues = getImageContentValues(
                    context,
                    new File(insertUri.getPath()),
                    System.currentTimeMillis()
            );
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    imageContentvalues
            );
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The scan request names the source file, not the copy.
            mediaScanIntent.setData(Uri.fromFile(file));
            context.sendBroadcast(mediaScanIntent);
        }

    }


    private static void insertImage(String path,Context context) {
        ContentValues contentValues = new ContentValues();
        // Appending the current Date's text gives repeated saves of the same file distinct display
        // names.
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName()+ Calendar.getInstance().getTime());
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        writeFile(path, contentValues, resolver, uri);
        resolver.update(uri, contentValues, null, null);
    }

    public static Uri saveFileToDownload(Context context, File file) {
        // Below Q, the copy goes to the public Downloads folder under the same name. copyFile only
        // prints its errors, so the existence check is the only test of success.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File destFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.getName());
            copyFile(file.getAbsolutePath(), destFile.getAbsolutePath());
            if (destFile.exists()) {
                return Uri.parse("file://" + destFile.getAbsolutePath());
            }
        }else{
            OutputStream fos = null;
            Uri collection;
            // The external Downloads collection is used when storage is mounted, the internal one
            // otherwise.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            }else{
                collection = MediaStore.Downloads.INTERNAL_CONTENT_URI;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            Uri imageUri = context.getContentResolver().insert(collection, contentValues);
            if (imageUri != null) {
                try {
                    fos = context.getContentResolver().openOutputStream(imageUri);
                    // The try-with-resources closes the stream opened from imageUri. Any failure
                    // deletes the inserted row so no empty entry is left, and null is returned.
                    try (InputStream in = new FileInputStream(file); OutputStream out = fos) {
                        copyStream(in, out);
                    }
                    return imageUri;
                } catch (Exception e) {
                    e.printStackTrace();
                    context.getContentResolver().delete(imageUri, null, null);
                    return null;
                }

            }
        }
        return null;
    }

    /**
     * SIZE is read from the file's current length, so the file must be complete before this is
     * called.
     */
    private static ContentValues getImageContentValues(Context paramContext, File paramFile, long paramLong) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put(MediaStore.Images.Media.TITLE, paramFile.getName());
        localContentValues.put(MediaStore.Images.Media.DISPLAY_NAME, paramFile.getName());
        localContentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        localContentValues.put(MediaStore.Images.Media.DATE_TAKEN, paramLong);
        localContentValues.put(MediaStore.Images.Media.DATE_MODIFIED, paramLong);
        localContentValues.put(MediaStore.Images.Media.DATE_ADDED, paramLong);
        localContentValues.put(MediaStore.Images.Media.ORIENTATION, 0);
        localContentValues.put(MediaStore.Images.Media.DATA, paramFile.getAbsolutePath());
        localContentValues.put(MediaStore.Images.Media.SIZE, paramFile.length());
        return localContentValues;
    }

    private static void writeFile(String path, ContentValues contentValues, ContentResolver resolver, Uri uri) {
        // Any exception here is printed, not rethrown, so insertImage goes on to its final update
        // even after a failed copy.
        try (OutputStream output = resolver.openOutputStream(uri, "rw")) {
            try (InputStream input = new FileInputStream(new File(path))) {
                copyStream(input, output);
            }
            // Marks the row as no longer pending, but only after every byte has been written.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, contentValues, null, null);
            File file = new File(path);
            file.delete();
            if (Build.VERSION.SDK_INT >= 26) {
                Cursor cursor = resolver.query(uri, null, null, null);
                if (cursor != null) {
                    cursor.getCount();
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies until end of stream. Any read or write exception ends the copy and is rethrown unchecked. Neither
     * stream is closed here; the caller owns both.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) {
        try {
            // Works in 1024-byte chunks. A read of 0 bytes writes nothing and loops again.
            byte[] buffer = new byte[1024];
            int read = 0;
            while (true) {
                read = inputStream.read(buffer, 0, 1024);
                if (read == -1) {

                    return;
                }
                outputStream.write(buffer, 0, read);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An existing path is returned unchanged, even if it is a directory. Missing parents are
     * created first. Null comes back when createNewFile returns false or throws, for example when
     * the parent could not be made.
     */
    public static File createFile(File file) {
        if (file.exists()) {
            return file;
        }
        final File parentFile = file.getParentFile();
        if (!(parentFile == null || parentFile.exists())) {
            parentFile.mkdirs();
        }
        try {
            if (file.createNewFile()) {
                return file;
            }
        } catch (IOException e) {
        }
        return null;
    }

    public static void createDir(String path) {
        if (new File(path).exists()) {

        } else {
            // 目录不存在，创建
            new File(path).mkdirs();

        }
    }


    /**
     * The input stream is closed here once the copy ends.
     */
    public static void copyFile(InputStream is, String destPath) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destPath);
            byte[] buffer = new byte[4096];
            int green = -1;
            while ((green = is.read(buffer)) != -1) {
                fos.write(buffer, 0, green);
            }
            is.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // These repeat the closes above for the error path; close() ignores a second close or
            // its IOException.
            close(is);
            close(fos);
        }
    }


    public static void copyFile(String srcPath, String destPath) {
        try {
            // A missing source throws before the destination is opened, so destPath is left
            // untouched.
            copyFile(new FileInputStream(new File(srcPath)), destPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static File createFile(String path) {
        return createFile(new File(path));
    }


    /**
     * Deletes recursively, children before their directory. Each delete result is ignored, so a
     * child that cannot be removed leaves its directory in place without any error.
     */
    public static void deleteFile(File file) {
        if (file == null) {
            return;
        }
        if (!file.exists()) {
            return;
        }
        if (!file.isDirectory()) {
            file.delete();
        } else {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
                return;
            }
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFile(f);
                } else {
                    f.delete();
                }
            }
            file.delete();
        }
    }


    /**
     * Sums lengths recursively, each subdirectory through a one-element varargs call. A directory
     * whose listFiles returns null adds 0, and no arguments give 0.
     */
    public static long getFileSize(File... file) {
        long size = 0;
        for (File f : file) {
            if (!f.isDirectory()) {
                size += f.length();
            } else {
                File[] childs = f.listFiles();
                if (childs == null) {
                    continue;
                }
                for (File child : childs) {
                    if (child.isDirectory()) {
                        size += getFileSize(child);
                    } else {
                        size += child.length();
                    }
                }
            }
        }
        return size;
    }

    public static String getFileName(String url) {
        int index = url.lastIndexOf("/");
        return index == -1 ? url : url.substring(index + 1);
    }

    public static boolean isExists(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File f=new File(filePath);
        if(!f.exists()){
            return false;
        }
        return true;
    }

    /**
     * Returns null if the asset cannot be opened or decoded. An empty charset falls back to utf-8.
     */
    public static String readAssetsFileContent(Context context, String fileName, String charSet) {
        InputStream is = null;
        String content = null;
        try {
            is = context.getAssets().open(fileName);
            content = stream2String(is, charSet);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    /**
     * 解压缩功能.
     * 将zipFileString 解压缩到 outPathString;
     */
    public static void unzip(String zipFileString, String outPathString) {

        try {
            // Entries are listed through a ZipInputStream, while each file's bytes are read
            // through this ZipFile for the same entry.
            ZipFile zipFile = new ZipFile(zipFileString);
            try {
                File outFile = new File(outPathString);
                if (!outFile.exists()) {
                    outFile.mkdirs();
                }
                // The trailing separator keeps a sibling such as "/out2" from matching "/out". An
                // entry like "../x" resolves outside and is skipped, and so is an entry that
                // resolves to the output folder itself.
                String outCanonicalPath = outFile.getCanonicalPath() + File.separator;

                try (ZipInputStream inZip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFileString)))) {
                byte[] buffer = new byte[1024];
                ZipEntry zipEntry;
                String szName = "";

                while ((zipEntry = inZip.getNextEntry()) != null) {
                    szName = zipEntry.getName();
                    // Any entry with "__MACOSX" anywhere in its name is skipped.
                    if (szName.contains("__MACOSX")){
                        inZip.closeEntry();
                        continue;
                    }
                    // 跳过会写到目标目录之外的条目
                    if (!new File(outFile, szName).getCanonicalPath().startsWith(outCanonicalPath)) {
                        inZip.closeEntry();
                        continue;
                    }
                    if (zipEntry.isDirectory()) {
                        //获取部件的文件夹名
                        szName = szName.substring(0, szName.length() - 1);
                        File folder = new File(outFile, szName);
                        folder.mkdirs();
                    } else {
                        new File(outFile, szName).getParentFile().mkdirs();
                        InputStream zin = zipFile.getInputStream(zipEntry);
                        try (FileOutputStream out = new FileOutputStream(new File(outFile, szName))) {
                            int len;
                            // The loop ends when read returns -1 at the end of the entry.
                            while ((len = zin.read(buffer)) >= 0) {
                                out.write(buffer, 0, len);
                            }
                            out.flush();
                            zin.close();
                        }
                        inZip.closeEntry();
                    }
                }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                // Runs whether extraction succeeded or not. Errors opening or closing the zip
                // reach the outer catch and are printed.
                zipFile.close();

            }


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭流
     */
    public static void close(Closeable stream) {
        // A null stream is ignored, and an IOException on close is swallowed.
        if (null != stream) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    public static String stream2String(InputStream is) throws IOException {
        String charSet = "utf-8";
        return stream2String(is, charSet);
    }

    public static String stream2String(InputStream is, String charSet) throws IOException {

        if (TextUtils.isEmpty(charSet)) {
            charSet = "utf-8";
        }
        InputStreamReader reader = null;
        // An unsupported charset name throws to the caller.
        reader = new InputStreamReader(is, charSet);
        StringBuilder sb = new StringBuilder();
        char[] tmp = new char[10240];
        int pos = -1;
        while ((pos = reader.read(tmp, 0, tmp.length)) > 0) {
            sb.append(tmp, 0, pos);
        }
        // Closing the reader also closes the stream passed in, so callers get it back closed.
        close(reader);
        return sb.toString();
    }

}
