/*
 * Storage permission helpers built on PermissionRequest. requestExternalStorage asks for read and
 * write storage, uses the app context for the dialog texts, reports true only when both are
 * granted, and on denial reports false and shows a dialog on the top activity.
 * hasStoragePermission checks the same two permissions without asking.
 */
package motivation.reflectly.real4dwallpaper.utils;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;

public class PermissionUtils {
    
    /**
     * The order matters: the callback reads result[0] as read and result[1] as write.
     */
    public static final String[] STORAGE = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * The RequestResult may be null; the denial dialog is still shown then.
     */
    public static void requestExternalStorage(final RequestResult requestResult) {


        final Context context = Real4dApplication.current();
        PermissionRequest.request(STORAGE, context.getString(R.string.permission_storage_title), context.getString(R.string.permission_storage_content), new PermissionRequest.OnRequestPermissionsResultCallback() {
            @Override
            public void onRequestPermissionsResult(String[] permissions, int[] result) {
                // Both permissions must be granted; one denial counts as failure.
                if (result[0] == PackageManager.PERMISSION_GRANTED && result[1] == PackageManager.PERMISSION_GRANTED) {
                    if (requestResult != null) {
                        requestResult.onResult(true);
                    }
                } else {
                    if (requestResult != null) {
                        requestResult.onResult(false);
                    }
                    showGoSettings(context.getString(R.string.permission_storage_title), context.getString(R.string.permission_storage_content), true);
                }
            }
        });
    }

    public interface RequestResult {
        void onResult(boolean result);
    }

    /**
     * Stops at the first permission not granted; true only when all of STORAGE are granted.
     */
    public static boolean hasStoragePermission(Context context) {
        for (int i =0; i < STORAGE.length; i++) {
            if (ActivityCompat.checkSelfPermission(context, STORAGE[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the title and content on the top activity with an OK button that only closes it.
     */
    private static void showGoSettings(String title, String content, final boolean exitApp) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityManager.getManager().getTopActivity());
        builder.setTitle(title)
                .setMessage(content)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }
    
}
