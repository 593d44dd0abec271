/*
 * Keeps on-screen native ad views supplied with fresh ads. Each bound view is tracked in a map
 * keyed by its layout's hash, and a one-second timer adds visible time per ad, keyed by the ad's
 * own hash. When an ad has been visible for the refresh interval, or a view was bound with no ad,
 * switchNextAd posts a swap to the main thread. The swap pops the next cached ad from
 * TTADSettings, destroys the old ad and rebinds the view. Timer ticks drop destroyed views, and
 * the timer stops itself when the map is empty; the next refresh call starts it again.
 */
package motivation.reflectly.real4dwallpaper.ad;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import motivation.reflectly.real4dwallpaper.ad.admob.AdmobNativeAdView;
import motivation.reflectly.real4dwallpaper.ad.max.MaxANativeAdView;
import motivation.reflectly.real4dwallpaper.ad.max.MaxNativeAd;
import motivation.reflectly.real4dwallpaper.bean.WallpaperFeedAd;
import motivation.reflectly.real4dwallpaper.utils.FileUtil;

/**
 * 原生广告刷新器
 */
public class NativeRefresh {
    /**
     * Milliseconds of on-screen time before an ad is replaced; with the 1000 ms tick below, this
     * is 30 visible ticks.
     */
    public static final long RefreshInterval = 30000;
    public static NativeRefresh instance = new NativeRefresh();

    /**
     * Per-view record: code takes the AdMob branch when admobAdView is non-null and otherwise uses
     * maxAdView, and switching stays true while a swap is queued or loading.
     */
    private class AdInfo {
        AdmobNativeAdView admobAdView;
        MaxANativeAdView maxAdView;
        WallpaperFeedAd feedAd;
        boolean switching;
    }
    /**
     * Keyed by the hash of the view's layout, so binding the same view again reuses its record.
     */
    private HashMap<Integer, AdInfo> currentAds = new HashMap<>();
    /**
     * Visible milliseconds keyed by the bound ad's hash rather than the view's, so a newly bound
     * ad reads as zero until it gets an entry.
     */
    private HashMap<Integer, Long> adDurations = new HashMap<>();
    /**
     * Main-thread handler: swaps and the delayed reset of switching run here, not on the timer
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * If both views are given, the AdMob one is used; with neither, nothing happens. Layout type 0
     * binds the feed ad from feedAd, and any other type binds the preview ad.
     */
    public void refreshNativeAdView(AdmobNativeAdView admobAdView, MaxANativeAdView maxAdView, WallpaperFeedAd feedAd) {
        if (admobAdView == null && maxAdView == null) return;
        FrameLayout layout = admobAdView == null ? maxAdView : admobAdView;
        AdInfo info;
        synchronized (this) {
            info = currentAds.get(layout.hashCode());
            if (info == null) {
                info = new AdInfo();
                currentAds.put(layout.hashCode(), info);
            }
            info.admobAdView = admobAdView;
            info.maxAdView = maxAdView;
            info.feedAd = feedAd;
        }

        if (admobAdView != null) {
            if (admobAdView.getLayoutType() == 0)
                admobAdView.bindAd(feedAd.admobFeedNativeAd);
            else
                admobAdView.bindAd(feedAd.admobPreviewNativeAd);
            // An empty slot in feedAd leaves the view blank, so a replacement is requested at once
            // instead of waiting for the timer.
            if (admobAdView.getNativeAd() == null) {
                switchNextAd(info);
            }
        } else {
            if (maxAdView.getLayoutType() == 0)
                maxAdView.setMaxANativeAd(feedAd.maxFeedNativeAd);
            else
                maxAdView.setMaxANativeAd(feedAd.maxPreviewNativeAd);
            if (maxAdView.getMaxANativeAd() == null) {
                switchNextAd(info);
            }
        }
        synchronized (this) {
            // The record is the same object, so this put matters only if a timer tick removed the
            // key in the meantime.
            currentAds.put(layout.hashCode(), info);

            // Returns at once if the timer is already running.
            startTimer();
        }
    }

    private Timer mTimer;
    private void startTimer(){
        // Only one timer exists at a time; stop() clears mTimer so a later refresh can create a
        // new one.
        if (mTimer != null) return;

        mTimer = new Timer();
        // Fires at once and then every 1000 ms on the Timer's own thread, and each tick holds the
        // same instance lock as refreshNativeAdView.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    synchronized (NativeRefresh.this) {
                    Set<Integer> keys = currentAds.keySet();
                    if(keys == null || keys.isEmpty()){
                        stop();
                        return;
                    }
                    // A destroyed view's key is recorded here and removed after the loop, because
                    // removing while iterating the key set would break the iteration; one key is
                    // removed per tick.
                    int removeId = 0;
                    for (Integer key : keys) {
                        AdInfo info = currentAds.get(key);
                        if (info.admobAdView != null) {
                            if (info.admobAdView.isDestroy()) {
                                removeId = key;
                                continue;
                            }
                            // Time counts only while FileUtil.isOnScreenShow(view, 1f, 0.3f)
                            // passes and an ad is bound. For example, the 30th such tick raises
                            // the count from 29000 to 30000 and triggers the swap.
                            if (FileUtil.isOnScreenShow(info.admobAdView, 1f, 0.3f) &&
                                    info.admobAdView.getNativeAd() != null) {
                                long duration = getDuration(info);
                                duration = duration + 1000;
                                setDuration(info, duration);
                                if (duration >= RefreshInterval) {
                                    // switchNextAd returns early while a swap is in flight, so
                                    // later ticks past the interval don't queue more swaps.
                                    switchNextAd(info);
                                }
                            }
                        } else {
                            if (info.maxAdView.isDestroy()) {
                                removeId = key;
                                continue;
                            }
                            if (FileUtil.isOnScreenShow(info.maxAdView, 1f, 0.3f) &&
                                    info.maxAdView.getMaxANativeAd() != null) {
                                long duration = getDuration(info);
                                duration = duration + 1000;
                                setDuration(info, duration);
                                if (duration >= RefreshInterval) {
                                    switchNextAd(info);
                                }
                            }
                        }

                    }
                    if (removeId != 0) currentAds.remove(removeId);
                    }
                } catch (Exception e) {
                    // Catching here ends only this tick; the timer keeps its schedule.
                    e.printStackTrace();
                }
            }
        }, 0, 1000);
    }

    /**
     * With no ad bound the lookup key is 0, and any key that is not present reads as 0.
     */
    private long getDuration(AdInfo adInfo) {
        int hash = 0;
        if (adInfo.admobAdView != null) {
            NativeAd ad = adInfo.admobAdView.getNativeAd();
            if (ad != null) hash = ad.hashCode();
        } else {
            MaxNativeAd.MaxANativeAd ad = adInfo.maxAdView.getMaxANativeAd();
            if(ad != null) hash = ad.hashCode();
        }
        Long value = adDurations.get(hash);
        return value == null ? 0 : value;
    }

    private void setDuration(AdInfo adInfo, long duration) {
        int hash = 0;
        if (adInfo.admobAdView != null) {
            NativeAd ad = adInfo.admobAdView.getNativeAd();
            if (ad != null) hash = ad.hashCode();
        } else {
            MaxNativeAd.MaxANativeAd ad = adInfo.maxAdView.getMaxANativeAd();
            if(ad != null) hash = ad.hashCode();
        }
        // With no ad bound nothing is stored.
        if (hash != 0) {
            adDurations.put(hash, duration);
        }
    }

    /**
     * Allows at most one pending swap per view. The AdMob load callback clears the flag after a
     * successful rebind, or 4000 ms after an empty result or a destroyed view.
     */
    private void switchNextAd(AdInfo adInfo) {
        if (adInfo.switching) return;
        adInfo.switching = true;

        // Posted to the main thread because the callback rebuilds and rebinds views.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adInfo.admobAdView != null) {
                    loadAdmob();
                } else {
                    loadMax();
                }
            }
            void loadAdmob() {
                BaseCacheAd.OnAdLoadCallback<NativeAd> callback = new BaseCacheAd.OnAdLoadCallback<NativeAd>() {
                    @Override
                    public void onLoad(NativeAd ad) {
                        // Keeping switching true for 4000 ms stops the timer from asking again on
                        // every tick after a load that gave nothing usable.
                        if (ad == null || adInfo.admobAdView.isDestroy()) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adInfo.switching = false;
                                }
                            }, 4000);

                            return;
                        }
                        // The outgoing ad is destroyed before the view is rebuilt and rebound.
                        NativeAd tempAd = adInfo.admobAdView.getNativeAd();
                        if(tempAd != null){
                            tempAd.destroy();
                        }
                        synchronized (NativeRefresh.this) {
                            // Locked because adDurations is shared with the timer thread. This
                            // zeroes the entry for the ad the view still reports, since the new ad
                            // is bound only below.
                            setDuration(adInfo, 0);
                        }
                        adInfo.admobAdView.reCreateAdViews();
                        adInfo.admobAdView.bindAd(ad);
                        // Writing the new ad back into feedAd means a later refreshNativeAdView
                        // for the same item binds it instead of the destroyed one.
                        if (adInfo.admobAdView.getLayoutType() == 0) {
                            adInfo.feedAd.admobFeedNativeAd = ad;
                        } else {
                            adInfo.feedAd.admobPreviewNativeAd = ad;
                        }
                        adInfo.switching = false;
                    }
                };
                // Layout type 0 draws from the feed cache and any other type from the preview
                // cache, matching the fields chosen in refreshNativeAdView.
                if (adInfo.admobAdView.getLayoutType() == 0) {
                    TTADSettings.getAd().feedNativeAd.popAndWithNextAd(callback);
                } else {
                    TTADSettings.getAd().previewNativeAd.popAndWithNextAd(callback);
                }
            }

            void loadMax() {

            }
        });
    }
    /**
     * Called from a tick when no views are tracked; Timer.cancel lets the running tick finish but
     * stops all later ones.
     */
    private void stop() {
        Logger.d("销毁定时器");
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }
}
