/*
 * Shows one wallpaper in a dialog that is 85% of the screen width, downloading the file first when
 * needed. The constructor inflates the layout and looks up the preview and loading views. update
 * either renders a downloaded wallpaper at once or starts a download. The download listener drives
 * the loading indicator and hands the wallpaper to the preview when it finishes. release passes
 * cleanup to the preview view and belongs at the end of the dialog's use.
 */
package motivation.reflectly.real4dwallpaper.guide;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManager;
import android.widget.Toast;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.http.DownloadListener;
import motivation.reflectly.real4dwallpaper.view.Loading;
import motivation.reflectly.real4dwallpaper.view.SinglePreviewView;

public class PreviewViewDialog extends Dialog {

    SinglePreviewView previewView;
    Loading loading;

    /**
     * The wallpaper argument is not read here; content only appears once update is called.
     */
    public PreviewViewDialog(Activity context, Wallpaper wallpaper) {
        super(context);

        setContentView(R.layout.dialog_single_preview);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Uses the physical display width, e.g. 1080 px × 0.85 = 918.0, cast to 918 px.
        attributes.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.85f);
        attributes.windowAnimations = android.R.style.Animation_Dialog;
        // An empty BitmapDrawable has no bitmap to draw, so it replaces the default dialog frame
        // and only the layout's own drawing shows.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        getWindow().setAttributes(attributes);

        previewView = findViewById(R.id.previewView);
        loading = findViewById(R.id.progress);
    }

    /**
     * Expects a non-null wallpaper and a constructed dialog, since both views are looked up in the
     * constructor.
     */
    public void update(final Wallpaper wallpaper) {
        if (!wallpaper.isDownloaded()) {
            wallpaper.download(new DownloadListener() {
                @Override
                public void onStart() {
                    // Download callbacks may come from a worker thread, so view changes are posted
                    // to the loading view's UI queue instead of run directly.
                    loading.post(new Runnable() {
                        @Override
                        public void run() {
                            loading.start();
                            loading.setCurrent(0);
                        }
                    });
                }

                @Override
                public void onProgress(final int progress) {
                    loading.post(new Runnable() {
                        @Override
                        public void run() {
                            // The indicator is started again on every tick, as in onStart, before
                            // the current value is set.
                            loading.start();
                            loading.setCurrent(progress);
                        }
                    });
                }

                @Override
                public void onFinish(String path) {
                    loading.stop();
                    previewView.setWallpaper(wallpaper);
                }

                @Override
                public void onError(final String msg) {
                    loading.post(new Runnable() {
                        @Override
                        public void run() {
                            loading.stop();
                            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else {
            // A wallpaper that is already downloaded never touches the listener; the indicator is
            // stopped and the preview is filled straight away.
            loading.stop();
            previewView.setWallpaper(wallpaper);
        }
    }

    public void release() {
        // Guards against the layout lacking the previewView id, in which case findViewById left it
        // null.
        if (previewView != null) {
            previewView.release();
        }
    }
}
