package motivation.reflectly.real4dwallpaper.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import motivation.reflectly.real4dwallpaper.ad.TTADSettings;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.utils.Real4dToast;

/**
 * The app's own activity tracker (not android.app.ActivityManager). init() registers it for the
 * lifecycle of every activity of the process; from then on it knows the live activities (the top
 * one is the one created or resumed last), how many are started (foreground) and how many are
 * resumed.
 * Activities that are not an AppBaseActivity are the full-screen ads shown over the app's screens
 * (the same test BaseCacheAd and AdmobInterAd make): the ad message set before an ad is shown to
 * the user on the ad that comes up next, and when the app comes back from the background the
 * app-open ad is shown, unless setNextSplashAdIgnore(true) was called before leaving (permission
 * request, billing).
 */
public class ActivityManager implements Application.ActivityLifecycleCallbacks {

    private static final ActivityManager sManager = new ActivityManager();

    private Application mApplication;
    private final List<Activity> mActivities = new ArrayList<>();
    private int mForegroundCount;
    private int mResumeCount;
    private boolean mWentToBackground;
    private boolean mNextSplashAdIgnore;
    private String mAdMessage;

    private ActivityManager() {
    }

    public static ActivityManager getManager() {
        return sManager;
    }

    public static void init(Application application) {
        sManager.mApplication = application;
        application.registerActivityLifecycleCallbacks(sManager);
    }

    /**
     * The live activities, oldest first.
     */
    public List<Activity> getActivities() {
        synchronized (mActivities) {
            return Collections.unmodifiableList(new ArrayList<>(mActivities));
        }
    }

    public Activity getTopActivity() {
        synchronized (mActivities) {
            return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
        }
    }

    /**
     * True while at least one activity is started (visible).
     */
    public boolean isForeground() {
        return mForegroundCount > 0;
    }

    /**
     * True while at least one activity is resumed.
     */
    public boolean inResumeCountNotZero() {
        return mResumeCount > 0;
    }

    /**
     * Starts cls from the top activity, or from the application in a new task when there is none.
     */
    public void startActivity(Class<? extends Activity> cls, Intent intent) {
        Context context = getTopActivity();
        if (context == null) {
            context = mApplication;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setClass(context, cls);
        context.startActivity(intent);
    }

    /**
     * Text shown on the next ad that comes up, e.g. why the user watches it.
     */
    public void setAdMessage(String message) {
        mAdMessage = message;
    }

    /**
     * With true, the next return from the background shows no app-open ad.
     */
    public void setNextSplashAdIgnore(boolean ignore) {
        mNextSplashAdIgnore = ignore;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        synchronized (mActivities) {
            mActivities.add(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mForegroundCount++;
        if (mForegroundCount == 1 && mWentToBackground) {
            mWentToBackground = false;
            onBackToForeground(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mResumeCount++;
        synchronized (mActivities) {
            // An activity brought back to the front becomes the top one again.
            if (mActivities.remove(activity)) {
                mActivities.add(activity);
            }
        }
        // The message belongs to the activity resumed next: shown when that is an ad, dropped
        // when it is one of the app's own screens (no ad came up).
        if (mAdMessage != null) {
            if (!(activity instanceof AppBaseActivity) && !TextUtils.isEmpty(mAdMessage)) {
                Real4dToast.toast(mAdMessage);
            }
            mAdMessage = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mResumeCount--;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mForegroundCount--;
        if (mForegroundCount == 0) {
            mWentToBackground = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (mActivities) {
            mActivities.remove(activity);
        }
    }

    /**
     * App-open ad on coming back to one of the app's screens, with the same gates as
     * TTADSettings.preloadAd (main process, no subscription, no ad removal).
     */
    private void onBackToForeground(Activity activity) {
        if (mNextSplashAdIgnore) {
            mNextSplashAdIgnore = false;
            return;
        }
        if (!(activity instanceof AppBaseActivity) || !Real4dApplication.isMainProcess()
                || BusinessPayment.isPurchaseValid() || BusinessPayment.isRemoveAd()) {
            return;
        }
        TTADSettings.getAd().splashAd.show(activity, 0, 0, null);
    }
}
