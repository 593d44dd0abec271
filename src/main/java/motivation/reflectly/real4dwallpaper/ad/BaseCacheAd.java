/*
 * Keeps a per-ad-unit cache of preloaded ads of type T, sorted by getAdPrice, with index 0 being
 * the lowest price. Subclasses start a load in innerLoadNextAd and must report the outcome through
 * loadAdCompete, passing null on failure. Failed loads retry with exponential backoff until tryMax
 * consecutive failures. popNextAd hands out the first ad that has not expired. show displays a
 * cached ad after a delay, or records one pending show request that loadAdCompete serves when the
 * next ad arrives. popAndWithNextAd queues load callbacks in the same way. The shared flags are
 * not synchronized, and the posted work runs on the main looper.
 */
package motivation.reflectly.real4dwallpaper.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.utils.EventSend;

/**
 * 统一的广告缓存处理
 */

public abstract class BaseCacheAd<T> {
    /**
     * Re-sorted after every insert, and popNextAd always removes index 0.
     */
    private List<T> ads;
    /**
     * loadAdCompete and the dismiss handler keep loading while the cache holds fewer ads than
     * this.
     */
    protected int maxCache = 1;
    /**
     * 240*60*1000 = 14,400,000 ms, i.e. four hours, measured from the time stored in adCacheTime.
     */
    protected int expiredDuration=240*60*1000;
    /**
     * When true, show refuses a second ad while isShowing is set.
     */
    protected boolean onlyOneShow;
    protected boolean isFirstRequested = true;
    /**
     * Static, so one flag is shared by every subclass; onAdClick sets it and resetAdClick clears
     * it.
     */
    protected static boolean adClick;

    /**
     * Cache timestamp per ad; popNextAd discards an ad that has no entry here.
     */
    private HashMap<T,Long> adCacheTime=new HashMap<>(4);
    /**
     * loading stops overlapping loads, needShow marks a pending show, and displayFailTried allows
     * one retry after a display error.
     */
    private boolean loading,needShow,isShowing,displayFailTried;
    /**
     * tryLoadCount counts consecutive failed loads and is reset by a successful load and by an
     * empty pop.
     */
    private int tryLoadCount=0,tryMax=5;
    private Handler handler;
    /**
     * The pend fields describe the single pending show; startLoadTime times the latest load
     * attempt.
     */
    private long pendWaitingAdStart,pendDelay,pendWaitingAllowed,startLoadTime;
    /**
     * Callbacks from popAndWithNextAd that are waiting for an ad, answered first in, first out.
     */
    private List<OnAdLoadCallback<T>> pendPopNextAdCallbacks;
    private WeakReference<Activity> pendShowActivity;
    private OnAdCallback pendShowAdCallback;

    public BaseCacheAd() {
        handler=new Handler(Looper.getMainLooper());
    }

    public static AdRequest getAdmobRequest(){
        AdRequest.Builder builder=new AdRequest.Builder();
        //广告关键词匹配
        try{
            String adKeyword = UserData.share().getAdKeyword();
            if(!TextUtils.isEmpty(adKeyword)){
                // Full-width commas are turned into ASCII commas first, so "a，b,,c" yields the
                // keywords a, b and c, and the empty piece is skipped.
                adKeyword=adKeyword.replace("，",",");
                final String[] sp = adKeyword.split(",");
                for(String k:sp){
                    if(!TextUtils.isEmpty(k)){
                        builder.addKeyword(k);
                    }
                }
            }
        }catch (Exception e){e.printStackTrace();}
        return builder.build();
    }

    public static boolean isAdClick(){return adClick;}
    public static void resetAdClick(){adClick=false;}

    final int getMaxCache(){return maxCache;}

    public void setMaxCache(int max){this.maxCache=max;}

    protected abstract String adUnitName();
    public abstract void innerShow(Activity activity,T t,OnAdCallback callback);
    protected boolean needWaitSdkInited(){
        return true;
    }

    /**
     * Returns early when the cache already holds maxCache ads. force only matters when maxCache is
     * 0 or less and the cache is empty; for example, maxCache 0 with an empty list loads only if
     * force is true.
     */
    public final void preloadCache(Context context,boolean force){
        if(this.ads!=null&&this.ads.size()>=getMaxCache()&&(!force||this.ads.size()!=0)){
            return;
        }
        loadNextAd(context);
    }

    public final void loadNextAd(Context context){
        // loading is set before the possible wait for SDK init, so repeated calls register no
        // second init callback.
        if(loading){return;}
        // The size==0 test lets an empty cache load even when maxCache is 0.
        if(this.ads==null||this.ads.size()==0||this.ads.size()<getMaxCache()){
            loading=true;
            final Context ctx=context;
            if(TTADSettings.getAd().sdkInited()||!needWaitSdkInited()) {
                preloadInnerNextAd(ctx);
            }else {
                TTADSettings.getAd().registerSdkInitCallback(new Runnable() {
                    @Override
                    public void run() {
                        preloadInnerNextAd(ctx);
                    }
                });
            }
        }else {
            loading=false;
        }
    }

    protected abstract void innerLoadNextAd(Context context);

    public void loadAdCompete(T t){
        loading=false;
        if(t==null){
            // A failure schedules a backoff retry; tryLoadNextAd does nothing once tryLoadCount
            // reaches tryMax.
            tryLoadCount++;
            tryLoadNextAd();
            // After five straight failures, the pending show is dismissed with a message and every
            // queued pop callback is answered, with null when the cache is empty.
            if(tryLoadCount>=tryMax){
                if(needShow&&pendShowAdCallback!=null){
                    EventSend.event("request_show_fail_"+adUnitName());
                    pendShowAdCallback.onDismiss(false, Real4dApplication.current().getString(R.string.preview_string_51));
                    needShow=false;
                    pendWaitingAdStart=0;
                    pendWaitingAllowed=0;
                    pendShowAdCallback=null;
                    pendShowActivity=null;
                }
                while (pendPopNextAdCallbacks!=null&&pendPopNextAdCallbacks.size()>0){
                    T next = popNextAd();
                    OnAdLoadCallback<T> callback = pendPopNextAdCallbacks.remove(0);
                    if (next!=null) {
                        callback.onLoad(next);
                    }else{
                        callback.onLoad(null);
                    }
                }
            }
            return;
        }
        tryLoadCount=0;
        List<T> ads = this.ads;
        if(ads==null){
            ads=new ArrayList<>();
            this.ads=ads;
        }
        ads.add(t);
        adCacheTime.put(t,System.currentTimeMillis());

        /**根据金额正序排列**/
        try{
            // getAdPrice returns 0 by default, and Collections.sort is stable, so without an
            // override ads keep their arrival order.
            Collections.sort(ads,new Comparator<T>() {
                @Override
                public int compare(T t, T t1) {
                    float price1=getAdPrice(t);
                    float price2=getAdPrice(t1);
                    if(price1>price2){
                        return 1;
                    }else if(price1<price2){
                        return -1;
                    }
                    return 0;
                }
            });
        }catch (Exception e){e.printStackTrace();}

        if(startLoadTime>0){
            long cost=System.currentTimeMillis()-startLoadTime;
            // The cost is rounded to whole seconds, so 2600 ms is reported with the suffix "_3".
            EventSend.event("load_ad_time_"+adUnitName()+"_"+Math.round(cost/1000f));
            startLoadTime=0;
        }

        Logger.d("cache success ad "+ads.size()+", "+ adUnitName());
        if(needShow){
            //第一项优先展示
            Activity activity = pendShowActivity.get();
            if(activity!=null){
                // The remaining delay is pendDelay minus the time already waited, clamped to the
                // range 0..pendDelay. For example, pendDelay 3000 with 1200 ms waited gives 1800,
                // and 5000 ms waited gives 0.
                long waitingTime=System.currentTimeMillis()-pendWaitingAdStart;
                long delayTime=pendDelay<0?0:pendDelay;
                delayTime=delayTime-waitingTime;
                delayTime=delayTime>pendDelay?pendDelay:delayTime;
                delayTime=delayTime<=0?0:delayTime;
                //添加等待时间
                if(pendWaitingAllowed>0) {
                    if(System.currentTimeMillis()-pendWaitingAdStart<=pendWaitingAllowed){
                        show(activity,-1,delayTime,pendShowAdCallback);
                    }else{
                        if(pendShowAdCallback!=null) {
                            pendShowAdCallback.onDismiss(false, Real4dApplication.current().getString(R.string.preview_string_51));
                        }
                    }
                }else{
                    show(activity,1,delayTime,pendShowAdCallback);
                }
            }
            // The pending request is cleared whether or not the activity still exists.
            needShow=false;
            pendWaitingAdStart=0;
            pendWaitingAllowed=0;
            pendShowAdCallback=null;
            pendShowActivity=null;
        }


        while (pendPopNextAdCallbacks!=null&&pendPopNextAdCallbacks.size()>0){
            T next = popNextAd();
            // When the cache runs dry, popNextAd resets tryLoadCount to 0 and schedules a load, so
            // the loop stops and the remaining callbacks wait for the next load.
            if(next==null&&tryLoadCount<tryMax){
                break;
            }
            OnAdLoadCallback<T> callback = pendPopNextAdCallbacks.remove(0);
            callback.onLoad(next);
        }

        // Loading continues while the cache is below maxCache or while callbacks are still queued.
        if(this.ads.size()<getMaxCache()){
            loading=true;
            preloadInnerNextAd(Real4dApplication.current());
        }else if(pendPopNextAdCallbacks!=null&&pendPopNextAdCallbacks.size()>0){
            loading=true;
            preloadInnerNextAd(Real4dApplication.current());
        }
    }

    /**
     * Subclasses override this to control the cache order; a higher price sorts later.
     */
    protected float getAdPrice(T t){
        return 0;
    }

    /**
     * Drops ads that are untracked or older than expiredDuration until it finds a fresh one. When
     * none is left, it resets the retry count, schedules a load after 2^0 = 1 s and returns null.
     */
    public T popNextAd(){
        while (this.ads!=null&&this.ads.size()>0){
            T p=this.ads.remove(0);
            Long cacheTime = adCacheTime.get(p);
            if(cacheTime==null){continue;}
            long diff=System.currentTimeMillis()-cacheTime;
            if(diff>expiredDuration){//过期
                adCacheTime.remove(p);
                continue;
            }
            adCacheTime.remove(p);
            return p;
        }
        tryLoadCount=0;
        tryLoadNextAd();
        return null;
    }


    /**
     * A null callback is ignored. Otherwise the callback is answered now if an ad is cached, or
     * queued for loadAdCompete.
     */
    public void popAndWithNextAd(OnAdLoadCallback<T> callback){
        if(callback==null){
            return;
        }
        T t=popNextAd();

        if(t!=null){
            callback.onLoad(t);
        }else{
            if(pendPopNextAdCallbacks==null){
                pendPopNextAdCallbacks=new ArrayList<>();
            }
            pendPopNextAdCallbacks.add(callback);
            //请求缓存广告
            loadNextAd(Real4dApplication.current());
        }
    }

    /**
     * 展示广告
     * @param activity      页面
     * @param waitingAllowed    允许的最大等待时间,-1时永久等待
     * @param delay         加广告前的延时
     * @param callback      回调
     */
    public final void show(final Activity activity, long waitingAllowed, final long delay, final OnAdCallback callback){
        // Captured so the retry after a display failure repeats the same arguments.
        final long waitingAd=waitingAllowed;
        Logger.d("showAd "+adUnitName()+",maxCache:"+getMaxCache());
        // Passing -1 suppresses the request_show event, which loadAdCompete relies on when it
        // serves a request that is still within its time limit.
        if(waitingAllowed!=-1){EventSend.event("request_show_"+adUnitName());}
        if(onlyOneShow&&isShowing){
            Activity topActivity = ActivityManager.getManager().getTopActivity();
            // A null top activity, or one that is an AppBaseActivity, is taken to mean the earlier
            // ad is no longer on screen.
            if(topActivity==null||topActivity instanceof AppBaseActivity){
                isShowing=false;
            }
            if(isShowing){
                //当前已有广告展示
                if(callback!=null){
                    callback.onDismiss(false,"ad is showing");
                }
                Logger.d("广告显示中,无法展示 "+adUnitName());
                return;
            }
        }

        // Any earlier pending show request is discarded here, whether or not an ad is found.
        final T t = this.popNextAd();
        needShow=false;
        pendWaitingAdStart=0;
        pendWaitingAllowed=0;
        pendShowAdCallback=null;
        pendShowActivity=null;
        if(t!=null){
            // Set before the delay, so with onlyOneShow another show during the delay is rejected.
            isShowing=true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!canShow()){
                        Logger.d("应用当前无法显示广告,回收当前广告");
                        isShowing=false;
                        // The ad goes back to the front of the cache with a fresh timestamp, which
                        // restarts its four-hour expiry.
                        ads.add(0,t);
                        adCacheTime.put(t,System.currentTimeMillis());
                        if(callback!=null){
                            callback.onDismiss(false,"can not show");
                        }
                        return;
                    }
                    innerShow(activity, t, new OnAdCallback() {
                        @Override
                        public void onShow() {
                            EventSend.event("request_show_success_"+adUnitName());
                            if(callback!=null){callback.onShow();}
                        }

                        @Override
                        public void onDismiss(boolean hsReward, String errorMsg) {
                            Logger.d("ad dismiss "+ adUnitName()+",currentCache:"+ (ads==null?0:ads.size()));
                            isShowing=false;
                            if(!TextUtils.isEmpty(errorMsg)){
                                EventSend.event("request_show_fail_"+adUnitName());
                                // An error containing "display" gets one retry with the next
                                // cached ad; displayFailTried prevents a loop and is cleared by
                                // the next dismiss that is not retried.
                                if(errorMsg!=null&&errorMsg.contains("display")&&!displayFailTried){
                                    displayFailTried=true;
                                    show(activity,waitingAd,delay,callback);
                                    return;
                                }
                            }
                            displayFailTried=false;
                            if(callback!=null){callback.onDismiss(hsReward,errorMsg);}
                            // After a dismiss, the cache is refilled unless a load is already
                            // running.
                            if(!loading&&ads.size()<getMaxCache()){
                                loading=true;
                                preloadInnerNextAd(Real4dApplication.current());
                            }

                        }
                    });
                }
            },delay);
        }else{
            //等待加载
            Logger.d("not found cache ad,preload ad...");
            // No ad is cached, so the request is recorded and the show is completed by
            // loadAdCompete when an ad arrives.
            pendWaitingAdStart=System.currentTimeMillis();
            needShow=true;
            pendDelay =delay;
            pendWaitingAllowed =waitingAllowed;
            pendShowAdCallback=callback;
            pendShowActivity= new WeakReference<>(activity);


            loadNextAd(activity);

        }
    }

    /**
     * Checked after the delay, just before innerShow; returning false puts the ad back in the
     * cache.
     */
    protected boolean canShow(){
        return true;
    }

    public void adDismiss(){
        loadNextAd(Real4dApplication.current());
    }

    protected boolean hasCache(){
        return ads!=null&&ads.size()>0;
    }

    /**
     * The value is stored under "firstRequested_" plus the unit name, and preloadInnerNextAd reads
     * it back before each load.
     */
    protected void setFirstRequested(boolean firstRequested){this.isFirstRequested =firstRequested;
        AppPreference.putBoolean("firstRequested_" +adUnitName(),firstRequested);
    }


    private void tryLoadNextAd(){
        if(tryLoadCount>=tryMax){
            return;
        }
        List<T> ads = this.ads;
        if(ads!=null&&ads.size()>=getMaxCache()){return;}
        // The backoff is 2^min(6, tryLoadCount) seconds: 1 s at count 0, 2 s at count 1 and 16 s
        // at count 4. Since count 5 returns early, the cap of 64 s is never reached while tryMax
        // is 5.
        long interval= TimeUnit.SECONDS.toMillis((long) Math.pow(2,Math.min(6,tryLoadCount)));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNextAd(Real4dApplication.current());
            }
        },interval);

    }

    /**
     * Runs innerLoadNextAd on the main thread, directly when already there and posted otherwise.
     */
    protected void preloadInnerNextAd(Context context){
        Logger.d("start cache ad "+adUnitName());
        isFirstRequested = AppPreference.booleanValue("firstRequested_" +adUnitName(), isFirstRequested);
        startLoadTime=System.currentTimeMillis();
        final Context ctx=context;
        if(Looper.myLooper()==Looper.getMainLooper()){innerLoadNextAd(context);}
        else{
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    innerLoadNextAd(ctx);
                }
            });
        }

    }

    protected void onAdClick(){adClick=true;}

    /**
     * onDismiss carries a reward flag; a non-empty error means the ad failed to load or show.
     */
    public interface OnAdCallback{
        void onShow();
        void onDismiss(boolean hsReward,String error);
    }

    /**
     * onLoad may receive null once load retries are exhausted.
     */
    public interface OnAdLoadCallback<T>{
        void onLoad(T t);
    }

}
