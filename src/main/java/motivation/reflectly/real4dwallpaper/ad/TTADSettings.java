/*
 * Central ad manager kept as one eagerly built instance that owns and drives the app-open,
 * interstitial, reward and two native ad caches. init starts the Mobile Ads SDK, and its
 * completion run marks the SDK ready, preloads the caches when a top activity exists in the main
 * process, and runs and clears queued callbacks. The show methods wrap the caller's callback to
 * record the last interstitial time and count rewarded dismisses. When that count reaches 10,
 * checkShowSubscribe resets it and opens the subscription screen. NativeRefresh and
 * LotteryAdCallback use the native caches and the package-private count fields directly.
 */
package motivation.reflectly.real4dwallpaper.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.admob.AdmobAppOpenAd;
import motivation.reflectly.real4dwallpaper.ad.admob.AdmobBannerAd;
import motivation.reflectly.real4dwallpaper.ad.admob.AdmobInterAd;
import motivation.reflectly.real4dwallpaper.ad.admob.AdmobNativeAd;
import motivation.reflectly.real4dwallpaper.ad.admob.AdmobReward;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.details.SubscriptionActivity;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.utils.TagHelper;

public class TTADSettings {
    private static TTADSettings settings = new TTADSettings();

    public AdmobAppOpenAd splashAd = new AdmobAppOpenAd();
    private AdmobInterAd interAd = new AdmobInterAd();
    private AdmobReward rewardVideo = new AdmobReward();
    public AdmobNativeAd feedNativeAd = new AdmobNativeAd();
    public AdmobNativeAd previewNativeAd = new AdmobNativeAd();

    /**
     * Callbacks waiting for SDK initialization; the list is created on first registration and is
     * run and cleared by the init run.
     */
    private List<Runnable> sdkInitCallback;
    /**
     * Set once preloadAd passes its SDK and activity checks, before the purchase checks, so the
     * full preload runs at most once even when it then returns early for a paying user.
     */
    private boolean preloadAd = false;

    private boolean sdkInit = false;

    private TTADSettings() {
    }
    public static TTADSettings getAd() {
        return settings;
    }
    /**
     * Calling this again starts MobileAds.initialize again, but the sdkInit guard keeps the
     * completion work to one pass.
     */
    public static void init(Context context) {
        // Runs once when the Mobile Ads SDK reports initialization complete.
        Runnable initRunnable = new Runnable() {
            @Override
            public void run() {
                if(settings.sdkInit) return;
                settings.sdkInit = true;
                // Preloading needs a top activity; without one the init run skips it, and
                // preloadAd has to be called later.
                if (Real4dApplication.isMainProcess() && ActivityManager.getManager().getTopActivity() != null) {
                    settings.preloadAd();
                }

                // A callback that throws stops the loop before clear(), so the callbacks after it
                // are neither run nor removed.
                try {
                    if (settings.sdkInitCallback != null) {
                        for (Runnable callback : settings.sdkInitCallback) {
                            callback.run();
                        }
                        settings.sdkInitCallback.clear();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                initRunnable.run();
            }
        });
    }

    /**
     * The guards run in order: cache sizes are updated before the activity check, and preloadAd is
     * latched before the purchase checks, so a user with a valid purchase or ad removal never gets
     * this preload later in the session.
     */
    public void preloadAd() {
        if (!sdkInit) return;
        if (preloadAd) return;
        updateAdCacheCount();
        Activity activity = ActivityManager.getManager().getTopActivity();
        if(activity == null) return;
        preloadAd = true;
        if (!Real4dApplication.isMainProcess() || BusinessPayment.isPurchaseValid() || BusinessPayment.isRemoveAd())
            return;

        // Every cache is preloaded with force true here, while updateConfig passes false.
        splashAd.preloadCache(activity, true);
        settings.interAd.preloadCache(activity, true);
        settings.feedNativeAd.preloadCache(activity, true);
        settings.previewNativeAd.preloadCache(activity, true);
        settings.rewardVideo.preloadCache(activity, true);
    }

    /**
     * Each single-cache preload needs a top activity and otherwise does nothing; only
     * preloadSplash falls back to the application context.
     */
    public void preloadInterAd(boolean force){
        Activity activity = ActivityManager.getManager().getTopActivity();
        if(activity != null)
            settings.interAd.preloadCache(activity, force);
    }

    public void preloadRewardAd(boolean force){
        Activity activity = ActivityManager.getManager().getTopActivity();
        if(activity != null)
            settings.rewardVideo.preloadCache(activity, force);
    }

    public void preloadPreviewNative(boolean force){
        Activity activity = ActivityManager.getManager().getTopActivity();
        if(activity != null)
            settings.previewNativeAd.preloadCache(activity, force);
    }

    public void preloadSplash(boolean force){
        Activity activity = ActivityManager.getManager().getTopActivity();
        if(activity != null)
            settings.splashAd.preloadCache(activity, force);
        else
            settings.splashAd.preloadCache(Real4dApplication.current(), force);
    }

    /**
     * All five caches share one limit, taken from UserData.share().getAdCache().
     */
    private void updateAdCacheCount() {
        int count = UserData.share().getAdCache();
        splashAd.setMaxCache(count);
        interAd.setMaxCache(count);
        feedNativeAd.setMaxCache(count);
        previewNativeAd.setMaxCache(count);
        rewardVideo.setMaxCache(count);
    }

    /**
     * Refreshes cache sizes and preloads with force false. Unlike preloadAd, it does not check
     * sdkInit or isRemoveAd, and it leaves the app-open cache alone.
     */
    public void updateConfig() {
        updateAdCacheCount();
        Activity activity = ActivityManager.getManager().getTopActivity();
        if(activity == null) return;
        if (!Real4dApplication.isMainProcess() || BusinessPayment.isPurchaseValid())
            return;

        settings.interAd.preloadCache(activity, false);
        settings.feedNativeAd.preloadCache(activity, false);
        settings.previewNativeAd.preloadCache(activity, false);
        settings.rewardVideo.preloadCache(activity, false);
    }

    /**
     * Queued callbacks run in insertion order during the SDK completion run.
     */
    public void registerSdkInitCallback(Runnable callback) {
        if (sdkInitCallback == null) {
            sdkInitCallback = new ArrayList<>();
        }
        sdkInitCallback.add(callback);
    }

    public boolean sdkInited(){
        return sdkInit;
    }

    /**
     * Package-private so LotteryAdCallback can increment it; it counts dismisses reported with the
     * reward flag from both interstitial and reward shows.
     */
    int showAdCount = 0;
    public int getShowAdCount() {
        return showAdCount;
    }
    public void resetShowAdCount() {
        showAdCount = 0;
    }

    /**
     * Wall-clock milliseconds, set before an interstitial is shown and again when it is dismissed.
     */
    long lastShowInter;
    public void setLastShowInter(long time) {
        lastShowInter = time;
    }
    /**
     * Shows a cached interstitial on the top activity, with the lottery attempt on its dismiss
     * (LotteryAdCallback). With none cached it shows nothing and reports a successful dismiss at
     * once.
     */
    public void showInterstitialAdIfHasCache(BaseCacheAd.OnAdCallback callback) {
        Activity activity = ActivityManager.getManager().getTopActivity();
        if (interAd.hasCache() && activity != null) {
            interAd.show(activity, 0, 0, new LotteryAdCallback(this, callback));
        } else if (callback != null) callback.onDismiss(true,"default success");
    }

    /**
     * timeoutTime and showMaxInterval are passed on to interAd.show, and a timeoutTime of 0 or
     * less arms no local timeout. Example: with timeoutTime 5000 and an ad that opens at 6000 ms,
     * the caller gets onDismiss(false, timeout text) at 5000 ms and onShow at 6000 ms, and the
     * real dismiss is swallowed.
     */
    public void showInterstitialAd(Activity context, long timeoutTime, long showMaxInterval, BaseCacheAd.OnAdCallback callback) {
        TagHelper helper = new TagHelper();
        // If neither onShow nor onDismiss has fired within timeoutTime, the caller gets a failed dismiss.
        // helper.cancel then suppresses the later real dismiss, so the caller sees one onDismiss.
        if (timeoutTime > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!helper.value) {
                        //已超时
                        helper.cancel = true;
                        if (callback != null) callback.onDismiss(false, Real4dApplication.current().getString(R.string.preview_string_51));
                    }
                }
            }, timeoutTime);
        }

        // Stamped before showing, so the time is recorded even if no dismiss ever follows.
        lastShowInter = System.currentTimeMillis();
        interAd.show(context, timeoutTime, showMaxInterval, new BaseCacheAd.OnAdCallback() {
            @Override
            public void onShow() {
                helper.value = true;
                if (callback != null) callback.onShow();
            }

            @Override
            public void onDismiss(boolean hsReward, String cause) {
                lastShowInter = System.currentTimeMillis();
                if (hsReward) showAdCount++;
                if (callback != null && !helper.cancel) callback.onDismiss(hsReward, cause);
                // Marks the show as settled so a pending timeout does nothing.
                helper.value = true;
                checkShowSubscribe();
            }
        });
    }

    /**
     * Unlike the interstitial paths, this leaves lastShowInter unchanged and arms no timeout.
     */
    public void showRewardVideo(Activity context, BaseCacheAd.OnAdCallback callback) {

        rewardVideo.show(context, 0, 0, new BaseCacheAd.OnAdCallback() {
            @Override
            public void onShow() {
                if (callback != null) callback.onShow();
            }

            @Override
            public void onDismiss(boolean hsReward, String cause) {
                if (hsReward) showAdCount++;
                if (callback != null) callback.onDismiss(hsReward, cause);
                checkShowSubscribe();
            }
        });
    }

    /**
     * Runs after each wrapped dismiss. At 10 or more counted dismisses it resets the count first
     * and then calls SubscriptionActivity.subscribe with the top activity and "show_ad".
     */
    final void checkShowSubscribe(){
        if (getShowAdCount() >= 10) {
            resetShowAdCount();
            SubscriptionActivity.subscribe(ActivityManager.getManager().getTopActivity(), "show_ad");
        }
    }

    public void showBanner(Context context, FrameLayout container) {
        AdmobBannerAd.show(container);
    }
}
