/*
 * Shows one wallpaper preview inside a dialog-styled activity that preview() starts, passing the
 * wallpaper as a parcelable extra under "wallpaper". onCreate sizes the window and reads the
 * wallpaper back. update() then downloads the file if needed, drives the loading indicator, and
 * passes the wallpaper to the preview view once it is ready. Destroying the activity releases the
 * preview and ends the process.
 */
package motivation.reflectly.real4dwallpaper.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.http.DownloadListener;
import motivation.reflectly.real4dwallpaper.view.Loading;
import motivation.reflectly.real4dwallpaper.view.SinglePreviewView;

public class PreviewViewDialogActivity extends Activity {
    SinglePreviewView previewView;
    Loading loading;

    public static void preview(Context context, Wallpaper wallpaper) {
        Intent intent = new Intent(context, PreviewViewDialogActivity.class);
        intent.putExtra("wallpaper", wallpaper);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_single_preview);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Width comes from the full display metrics; for example, a 1080 px wide screen gives 918
        // px.
        layoutParams.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * .85f);
        layoutParams.windowAnimations = android.R.style.Animation_Dialog;
        // A BitmapDrawable with no bitmap draws nothing, so only the layout's own background shows
        // behind the dialog.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        // The changed attributes are set back on the window so the width and animation take
        // effect.
        getWindow().setAttributes(layoutParams);
        previewView = findViewById(R.id.previewView);
        loading = findViewById(R.id.progress);
        Wallpaper wallpaper = getIntent().getParcelableExtra("wallpaper");
        update(wallpaper);
    }

    @Override
    protected void onDestroy() {
        if (previewView != null)
            previewView.release();
        // The preview is released first because killing the process ends it at once, so the lines
        // after this call do not get to run.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    /**
     * Download callbacks post their loading updates through loading.post. onError stops the
     * loading view and shows the error.
     */
    public void update(Wallpaper wallpaper) {
        // An already downloaded wallpaper skips the download and goes straight to the preview.
        if (!wallpaper.isDownloaded()) {
            wallpaper.download(new DownloadListener() {
                @Override
                public void onStart() {
                    loading.post(new Runnable() {
                        @Override
                        public void run() {
                            loading.start();
                            // The indicator starts from 0 at the beginning of each download.
                            loading.setCurrent(0);
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    loading.post(new Runnable() {
                        @Override
                        public void run() {
                            loading.stop();
                            Toast.makeText(PreviewViewDialogActivity.this, error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onProgress(int progress) {
                    loading.post(new Runnable() {
                        @Override
                        public void run() {
                            // start() is repeated on every progress update, together with the new
                            // value.
                            loading.start();
                            loading.setCurrent(progress);
                        }
                    });
                }

                @Override
                public void onFinish(String filePath) {
                    loading.stop();
                    // Once the file is available, the wallpaper is handed to the preview view to
                    // load.
                    previewView.setWallpaper(wallpaper);
                }
            });
        } else {
            loading.stop();
            previewView.setWallpaper(wallpaper);
        }
    }
}
