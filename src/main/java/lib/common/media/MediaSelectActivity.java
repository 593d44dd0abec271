/*
 * Lets the user pick one gallery image, copies it into an app file and reports that file's path.
 * selectImage either hands the request to a registered Delegate or stores the callback statically
 * and starts this activity. onCreate chooses the save path and opens the system picker.
 * onActivityResult hands the returned Uri to handlerIntent, which copies the image on a background
 * thread, rotating it when the MediaStore reports an orientation. It then dismisses a progress
 * dialog and calls back on the main thread. The callback is static and cleared in onDestroy, so
 * only one pending selection is tracked at a time.
 */
package lib.common.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Window;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.UUID;

import lib.common.media.utils.FileUtils;

public class MediaSelectActivity extends Activity {
    /**
     * When a delegate is set, selectImage routes every request to it and this activity is not
     * started.
     */
    public interface Delegate {
        void onSelectImage(final Context context, ResultCallback callback);
    }
    public static int SINGLE_CODE = 100;
    public static int MULTIPLE_CODE = 101;
    /**
     * Static because it must be stored before the activity instance exists; a second selectImage
     * call replaces the first callback.
     */
    private static ResultCallback mResultCallback;
    private String mSavePath;
    private static Delegate delegate;
    public static void selectImage(Context context, ResultCallback callback) {
        if (delegate != null) {
            delegate.onSelectImage(context, callback);
        } else {
            mResultCallback = callback;
            Intent intent = new Intent(context.getApplicationContext(), MediaSelectActivity.class);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(intent);
        }
    }
    public static void setDelegate(Delegate delegate) {
        MediaSelectActivity.delegate = delegate;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // selectImage puts no "savePath" extra, so when started from there the random path below
        // is used.
        mSavePath = getIntent().getStringExtra("savePath");
        if (TextUtils.isEmpty(mSavePath)) {
            // For example filesDir + "/3f2a….png": a new UUID name per selection, so earlier picks
            // are not overwritten.
            mSavePath = getFilesDir() + "/" + UUID.randomUUID() + ".png";
        }
        startSelect(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static callback so a finished selection neither fires again nor keeps the
        // caller's callback reachable.
        mResultCallback = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling, or a result without data, finishes the activity without calling the
        // callback.
        if (resultCode == RESULT_CANCELED) {
            finish();
            return;
        }
        if (data == null) {
            finish();
            return;
        }


        // The caller's callback gets the saved path first, and the activity closes afterwards.
        handlerIntent(this, data, mSavePath, new ResultCallback() {
            @Override
            public void onResult(String path) {
                if (mResultCallback != null) {
                    mResultCallback.onResult(path);
                }
                finish();

            }
        });

    }
    public static void startSelect(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        // Restricts the picker to images in the shared external media store.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, SINGLE_CODE);
    }
    /**
     * Returns silently when there is no callback or no data, so the progress dialog is shown only
     * when work will run.
     */
    public static void handlerIntent(final Context context, Intent data, final String savePath, final ResultCallback resultCallback) {
        if (resultCallback == null) {
            return;
        }
        if (data == null) {
            return;
        }
        final ContentResolver resolver = context.getContentResolver();

        Uri orignalUri = data.getData();
        final Uri originalUri = orignalUri;
        final ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    // The degree stays 0 when the cursor is null, the column is missing, the value
                    // is empty or it is not a number.
                    String[] filePathColumn = {MediaStore.Images.Media.ORIENTATION};
                    Cursor cursor = context.getContentResolver().query(originalUri, filePathColumn, null, null, null);
                    int degree = 0;
                    if (cursor != null) {
                        try {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            if (cursor.moveToFirst() && columnIndex >= 0 && !TextUtils.isEmpty(cursor.getString(columnIndex))) {
                                degree = Integer.parseInt(cursor.getString(columnIndex));
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } finally {
                            cursor.close();
                        }
                    }

                    // Reads the picked content through a read-only file descriptor, so the Uri
                    // needs no real file path.
                    ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(originalUri, "r");
                    //创建输入流对象
                    FileInputStream in = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                    if (degree != 0) {
                        // For savePath ".../abc.png" the temp file is cacheDir +
                        // "/abc.png.temp.png", decoded from disk before rotating.
                        final String temp = context.getCacheDir().getAbsolutePath() + "/" + new File(savePath).getName() + ".temp.png";
                        FileUtils.copyFile(in, temp);
                        Bitmap bitmap = BitmapFactory.decodeFile(temp);

                        Matrix m = new Matrix();
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        m.setRotate(degree);
                        // 得到旋转后的bitmap
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
                        FileUtils.saveBitmap(bitmap, savePath);
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // The temp file is deleted on its own thread, so deletion does
                                    // not hold up reporting the result.
                                    new File(temp).delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    } else {
                        // With no rotation the bytes are copied as they are, so the file keeps the
                        // picked image's format whatever its extension says.
                        FileUtils.copyFile(in, savePath);
                    }
                    // Posted to the main looper because the dialog dismissal and the caller's
                    // callback must run on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            if (resultCallback != null) {
                                resultCallback.onResult(savePath);
                            }
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure the callback still receives savePath, so the caller must
                    // check whether the file exists and is complete.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            if (resultCallback != null) {
                                resultCallback.onResult(savePath);
                            }
                        }
                    });
                }

            }
        }.start();
    }
}
