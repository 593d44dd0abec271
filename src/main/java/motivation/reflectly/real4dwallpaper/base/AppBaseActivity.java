package motivation.reflectly.real4dwallpaper.base;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import motivation.reflectly.real4dwallpaper.utils.PermissionRequest;

/**
 * Base of the app's screens.
 * resumeTask / pauseTask: a Runnable someone else leaves here to be run once, the next time this
 * activity is resumed / paused (e.g. close a loading dialog once the next screen is up).
 */
public class AppBaseActivity extends AppCompatActivity {

    protected Handler mHandler = new Handler(Looper.getMainLooper());

    public Runnable resumeTask;
    public Runnable pauseTask;

    // Read from other threads (DiamondTaskDialog's watcher).
    private volatile boolean mResumed;

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        Runnable task = resumeTask;
        resumeTask = null;
        if (task != null) {
            task.run();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        Runnable task = pauseTask;
        pauseTask = null;
        if (task != null) {
            task.run();
        }
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isResumed2() {
        return mResumed;
    }

    /**
     * Hands the results of requests made through PermissionRequest (which asks on the top
     * activity) back to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequest.invokeOnRequestPermissionsResultCallback(permissions, grantResults);
    }

    /**
     * Lets the content extend under a transparent status bar; callers then push their top views
     * down by getStatusBarHeight().
     */
    protected void layoutToStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Returns 0 when the platform has no status_bar_height dimen.
     */
    protected int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
