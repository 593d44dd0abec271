/*
 * Builds the info overlay drawn over a wallpaper preview. It shows the name, like count, type
 * icon, lock state, download progress and action buttons, plus a one-time scroll hint.
 * setWallpaper binds a Wallpaper to these views and is called again after each download or unlock
 * to refresh them. download and showDownloadDialog drive the progress view and an ad loading
 * dialog, using the progress view's tag to ignore callbacks for a wallpaper that is no longer
 * bound. unlockWallpaper picks an unlock path from VIP state and the wallpaper's price, and runs
 * ads, subscription or diamond spending through the host's OnUnlockAction; several of those paths
 * finish through preUnlockCallback.
 */
package motivation.reflectly.real4dwallpaper.details.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;
import java.util.ArrayList;

import lib.common.media.utils.BitmapUtils;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;
import motivation.reflectly.real4dwallpaper.aidl.IAppCommandInterface;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.bean.RewardInfo;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.PurchaseRecordManager;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.details.PreviewBanner;
import motivation.reflectly.real4dwallpaper.details.PreviewView;
import motivation.reflectly.real4dwallpaper.details.WallpaperPreviewActivity;
import motivation.reflectly.real4dwallpaper.http.DownloadListener;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.services.WallpaperManager;
import motivation.reflectly.real4dwallpaper.unlock.GetTokenDialog;
import motivation.reflectly.real4dwallpaper.unlock.WallpaperDialog;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.utils.FileUtil;
import motivation.reflectly.real4dwallpaper.utils.PermissionUtils;
import motivation.reflectly.real4dwallpaper.utils.Real4dToast;
import motivation.reflectly.real4dwallpaper.view.Loading;
import motivation.reflectly.real4dwallpaper.view.LoadingAdDialog;
import motivation.reflectly.real4dwallpaper.view.LoadingDialog;

/**
 * A FrameLayout that inflates item_wallpaper_preview into itself; the bound wallpaper, the lazily
 * built ad dialog and the single download-complete listener are all held per instance.
 */
public class PreviewWallpaperInfoLayout extends FrameLayout {

    /**
     * Hint view that shows the user the preview can be scrolled; hidden unless the guide animation
     * is running.
     */
    private View guideScroll;
    /**
     * Mirrors the "preview_scroll_wallpaper" preference; once true, the hint is never started
     * again by this instance.
     */
    private boolean isGuideScroll;
    /**
     * Non-null only while the hint animation runs, so endGuideAnimator can tell whether there is
     * anything to cancel.
     */
    private ValueAnimator guideAnimator;

    public PreviewWallpaperInfoLayout(@NonNull Context context) {
        super(context);
        // Each constructor funnels into init, which inflates the layout and looks up the shared
        // views.
        init();

    }

    public PreviewWallpaperInfoLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public PreviewWallpaperInfoLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PreviewWallpaperInfoLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates the layout and caches the views the download code uses. loadFailLayout is only
     * assigned here, so a non-null value means inflation already happened and a second call
     * returns at once instead of inflating the layout twice.
     */
    private void init(){
        if(loadFailLayout != null){
            return;
        }
        // Read before inflating so setWallpaper knows whether the scroll hint has already been
        // shown in an earlier session.
        isGuideScroll = AppPreference.booleanValue("preview_scroll_wallpaper",false);
        inflate(getContext(), R.layout.item_wallpaper_preview,this);
        guideScroll = findViewById(R.id.guide_scroll);
        // Hidden until setWallpaper decides to start the hint.
        guideScroll.setVisibility(GONE);

        loading = findViewById(R.id.loading);
        loadFailLayout = findViewById(R.id.download_fail);
        retryButton = findViewById(R.id.retry);
        setButton = findViewById(R.id.textView13);
        adjustButton = findViewById(R.id.adjust);

        // Keep the type icon below the status bar
        ImageView imageView = findViewById(R.id.type_image);
        if(imageView != null){
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
            // Status bar height plus 10dp; for example a 72px status bar at density 3 gives 72 +
            // 30 = 102px.
            params.topMargin = (int) (getStatusBarHeight() + Resources.getSystem().getDisplayMetrics().density * 10);
            imageView.setLayoutParams(params);
        }

        // Leave room for the banner when it is shown
        View bottomLayout = findViewById(R.id.bottom_layout);
        PreviewBanner bannerView = findViewById(R.id.bannerView);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
        // 58dp clears the banner when it will show, 4dp otherwise; at density 2.75 that is (int)
        // 159.5 = 159px or 11px.
        params.bottomMargin = (int) ((bannerView.needShow() ? 58 : 4) * Resources.getSystem().getDisplayMetrics().density);
        bottomLayout.setLayoutParams(params);



        View shareButton = findViewById(R.id.share);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is routed through reward task 2, which supplies its own action; when the
                // task has no action the tap does nothing.
                RewardInfo rewardInfo = RewardInfo.getTaskWithId(getContext(), 2);
                Runnable action = rewardInfo.getAction();
                if(action != null){
                    action.run();
                }
            }
        });
    }

    /**
     * Stops the hint and records it as shown. It runs from onAnimationEnd and from
     * onDetachedFromWindow, so the preference is set even when no animator exists. Cancelling
     * triggers onAnimationEnd again, but guideAnimator is nulled right after cancel, so that
     * nested call only rewrites the flag and preference.
     */
    private void endGuideAnimator(){
        if(guideAnimator != null){
            guideAnimator.cancel();
            guideAnimator = null;
            guideScroll.setVisibility(GONE);
        }

        isGuideScroll = true;
        AppPreference.putBoolean("preview_scroll_wallpaper",true);
    }

    private void startGuideAnimator(){
        // The preference is written as soon as the hint starts, so a preview leaving early still
        // counts the hint as seen.
        AppPreference.putBoolean("preview_scroll_wallpaper",true);
        guideScroll.setVisibility(VISIBLE);
        // The hint bobs 18dp down, then up, then back; at density 3 that is 54px to -54px to 54px.
        int distance = (int) (Resources.getSystem().getDisplayMetrics().density * 18);
        guideAnimator = ValueAnimator.ofFloat(distance,-distance,distance);
        guideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                guideScroll.setTranslationY(value);
            }
        });
        guideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                endGuideAnimator();
            }
        });
        guideAnimator.setInterpolator(new LinearInterpolator());
        guideAnimator.setDuration(1800);
        // Four repeats give five runs of 1800ms, about nine seconds, before onAnimationEnd hides
        // the hint.
        guideAnimator.setRepeatCount(4);
        guideAnimator.setRepeatMode(ValueAnimator.RESTART);
        guideAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ending the hint on detach stops the animator from updating a view that is no longer on
        // screen.
        endGuideAnimator();
    }

    /**
     * Uses the platform "status_bar_height" dimen and falls back to 0 when the identifier lookup
     * returns 0 (not found).
     */
    protected int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private boolean fromDynamic;
    /**
     * Coming from the dynamic list hides the jump button for dynamic wallpapers, so an already
     * bound wallpaper is rebound to apply the change.
     */
    public void setFromDynamic(boolean value){
        fromDynamic = value;
        if(wallpaper != null) {
            setWallpaper(wallpaper);
        }
    }
    /**
     * These public views are assigned in init and reused by download and its listener.
     */
    public Loading loading;
    public View loadFailLayout;
    public View retryButton;
    public View setButton;
    public View adjustButton;

    private Wallpaper wallpaper;
    /**
     * Binds every view to the given wallpaper and re-registers all click listeners, so it can
     * safely be called again to refresh state after a download, an unlock or a fromDynamic change.
     * It also hides loadFailLayout, which is why callers that want the failure view shown set it
     * after this call.
     */
    public void setWallpaper(final Wallpaper wallpaper){
        this.wallpaper = wallpaper;
        if(wallpaper.getResourceMode() != Wallpaper.RESOURCE_MODE_DYNAMIC) {
            if (!isGuideScroll) {
                // Re-reads the preference because another instance may have shown the hint since
                // this one was created.
                isGuideScroll = AppPreference.booleanValue("preview_scroll_wallpaper", false);
                if (!isGuideScroll) {
                    startGuideAnimator();
                }
            }
        }else {
            guideScroll.setVisibility(GONE);
        }
        View guideHand = findViewById(R.id.guide_hand);
        ImageView imageView = findViewById(R.id.type_image);
        findViewById(R.id.textView13);
        // This local looks up the same view id as the loading field and is the one used for the
        // spinner at the end of this method.
        Loading loading = findViewById(R.id.loading);
        ImageView adjust = findViewById(R.id.adjust);
        TextView name = findViewById(R.id.name);
        ImageView unlockIcon = findViewById(R.id.unlock_icon);
        TextView unlockText = findViewById(R.id.unlock_text);
        final TextView collect = findViewById(R.id.collect);
        ViewGroup jumpLayout = findViewById(R.id.jump);
        View jumpButton = findViewById(R.id.jump_button);
        View downloadButton = findViewById(R.id.download_button);

        // The download button appears only when the wallpaper is neither stored nor already
        // downloading.
        if(wallpaper.isDownloaded()) {
            downloadButton.setVisibility(GONE);
        }else if(wallpaper.isDownloading){
            downloadButton.setVisibility(GONE);
        }else {
            downloadButton.setVisibility(VISIBLE);
        }
        loadFailLayout.setVisibility(GONE);

        collect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Liking adds one to the hot count and unliking subtracts one, clamped at zero; a
                // count of 0 that is unliked goes to -1 and is reset to 0.
                wallpaper.setLike(!wallpaper.isLike());

                if(wallpaper.isLike()){
                    wallpaper.setHot(wallpaper.getHot() + 1);
                }else {
                    wallpaper.setHot(wallpaper.getHot() - 1);
                    if(wallpaper.getHot() < 0){
                        wallpaper.setHot(0);
                    }
                }

                // The new like state and count are persisted before the views are updated.
                WallpaperDataManager.updateWallpaperLike(wallpaper);

                collect.setText(wallpaper.getHotString());
                collect.setSelected(wallpaper.isLike());

                if(wallpaper.isLike()){
                    // Only a like, not an unlike, plays a short 1 to 1.1 to 1 scale pulse on the
                    // tapped view.
                    ValueAnimator animator = ValueAnimator.ofFloat(1f,1.1f,1f);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            v.setScaleX((Float) animation.getAnimatedValue());
                            v.setScaleY((Float) animation.getAnimatedValue());
                        }
                    });
                    animator.start();
                }
            }
        });

        // Retry and download share one path, which opens the ad loading dialog and starts or
        // resumes the download.
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               showDownloadDialog(wallpaper);
            }
        });

        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownloadDialog(wallpaper);
            }
        });

        // Asynchronously refreshes like and hot from the stored record; only the selected state is
        // redrawn, so the count text updates on the next tap or rebind.
        WallpaperDataManager.loadWallpaper(wallpaper.getResourceId()
                , new CommonResultCallback<Wallpaper>() {
                    @Override
                    public void onResult(Exception e, Wallpaper result) {
                        if(result != null) {
                            wallpaper.setHot(result.getHot());
                            wallpaper.setLike(result.isLike());

                            collect.setSelected(result.isLike());
                        }
                    }
                });



        int resourceModeIcon = wallpaper.getResourceModeIcon(true);
        // A zero icon resource means the mode has no badge, so the view stays laid out but
        // invisible.
        imageView.setVisibility(resourceModeIcon == 0 ? INVISIBLE : VISIBLE);
        imageView.setImageResource(resourceModeIcon);

        guideHand.setVisibility(GONE);

        name.setText(wallpaper.getName());
        collect.setText(wallpaper.getHotString());

        // Dynamic wallpapers opened from elsewhere get a jump button that opens a new preview
        // containing just this wallpaper at index 0.
        if(wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_DYNAMIC
            && !fromDynamic){

            jumpLayout.setVisibility(VISIBLE);
            jumpButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<Wallpaper> list = new ArrayList<>();
                    list.add(wallpaper);
                    WallpaperPreviewActivity.previewList(list,0,null);
                }
            });
        }else{
            jumpLayout.setVisibility(GONE);
        }

        collect.setSelected(wallpaper.isLike());
        // A valid purchase hides the lock badge even for wallpapers not unlocked individually.
        if(wallpaper.isUnlocked() || BusinessPayment.isPurchaseValid()){
            unlockIcon.setVisibility(INVISIBLE);
            unlockText.setText("");
        }else {
            unlockText.setText(wallpaper.getUnlockDesc(getContext()));
            int icon = wallpaper.getUnlockIcon(getContext());
            // A zero icon means the unlock method has no icon, so only the description text is
            // shown.
            if(icon != 0){
                unlockIcon.setVisibility(VISIBLE);
                unlockIcon.setImageResource(icon);
            }else{
                unlockIcon.setVisibility(INVISIBLE);
            }
        }

        // Adjustment is offered only for canvas, dynamic, parallax 3D and normal 3D modes; any
        // other mode keeps the button's space but hides it.
        if(wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_CANVAS
                || wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_DYNAMIC
                || wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_PARALLAX_3D
                || wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_NORMAL_3D){
            adjust.setVisibility(VISIBLE);
        }else {
            adjust.setVisibility(INVISIBLE);
        }

        // The spinner runs only while a download is in progress and the file is not yet stored.
        if(wallpaper.isDownloaded()){
            loading.stop();
        }else {
            if(wallpaper.isDownloading){
                loading.start();
            }else{
                loading.stop();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch hides the hint at once; the animator itself keeps running until its own end
        // calls endGuideAnimator.
        if(guideScroll.getVisibility() == VISIBLE){
            guideScroll.setVisibility(GONE);
        }
        return super.onTouchEvent(event);
    }

    public void showMask(boolean value){
        findViewById(R.id.mask).setVisibility(value ? VISIBLE : GONE);
    }

    /**
     * Created on first use and then reused for every later download from this view.
     */
    private LoadingAdDialog adDialog;

    private CommonResultCallback<Boolean> downloadCompleteCallback;
    /**
     * Only one listener is kept; each call replaces the previous one, and it fires on every finish
     * or error regardless of which wallpaper is bound.
     */
    public void listenerDownloadComplete(CommonResultCallback<Boolean> downloadCompleteCallback) {
        this.downloadCompleteCallback = downloadCompleteCallback;
    }

    /**
     * Shows the ad loading dialog before starting the download so its progress view is ready for
     * the first progress callback.
     */
    private void showDownloadDialog(Wallpaper wallpaper){
        if(adDialog == null){
            adDialog = new LoadingAdDialog(getContext());
        }
        adDialog.show();

        download(wallpaper);
    }

    /**
     * Starts or resumes the download for the wallpaper and ties the progress views to it. If the
     * file already exists, it only stops the spinner and records the watch time. Otherwise both
     * progress views start from the wallpaper's stored progress.
     */
    public void download(final Wallpaper wallpaper){
        loadFailLayout.setVisibility(GONE);
        // The tag marks which wallpaper the progress views currently belong to
        loading.setTag(wallpaper);
        // Already stored: the download listener is never created, so neither the ad dialog nor
        // downloadCompleteCallback is touched on this path.
        if(wallpaper.isDownloaded()){

            loading.stop();
            WallpaperDataManager.updateWallpaperWatchTime(wallpaper,System.currentTimeMillis());
        }else {
            if(adDialog != null){
                adDialog.loadingView.setCurrent(wallpaper.downloadProgress);
            }
            loading.setCurrent(wallpaper.downloadProgress);
            DownloadListener downloadListener = new DownloadListener() {
                @Override
                public void onStart() {
                    // Every callback compares against the tag so that a download still running for
                    // an earlier wallpaper cannot drive the views after another one is bound.
                    if (wallpaper == loading.getTag()) {
                        loading.start();
                    }
                }
                @Override
                public void onProgress(int progress) {
                    if (wallpaper == loading.getTag()) {
                        loading.start();
                        loading.setCurrent(progress);
                        if(adDialog != null){
                            adDialog.loadingView.setCurrent(progress);
                        }
                    }
                }
                @Override
                public void onFinish(String file) {

                    if (wallpaper == loading.getTag()) {
                        loading.stop();
                        loadFailLayout.setVisibility(GONE);
                        // Rebinding after success hides the download button and stops the spinner
                        // now that the file is stored.
                        setWallpaper(wallpaper);
                        if(adDialog != null){
                            adDialog.dismiss();
                        }
                    }
                    // The completion listener is called even when the tag no longer matches, so
                    // waiters such as preUnlockCallback still hear back.
                    if(downloadCompleteCallback != null){
                        downloadCompleteCallback.onResult(null,true);
                    }
                }

                @Override
                public void onError(String message) {
                    if(wallpaper == loading.getTag()){
                        loading.stop();
                        // setWallpaper hides loadFailLayout, so the failure view has to be made
                        // visible after it, not before.
                        setWallpaper(wallpaper);
                        loadFailLayout.setVisibility(VISIBLE);
                        Real4dToast.toast(message);

                        if(adDialog != null){
                            adDialog.dismiss();
                        }
                    }
                    if(downloadCompleteCallback != null){
                        downloadCompleteCallback.onResult(null,false);
                    }
                }
            };


            // A download already in flight is not restarted; the new listener is attached to it so
            // progress keeps flowing to this view.
            if(!wallpaper.isDownloading) {
                wallpaper.download(downloadListener);
            }else{
                loading.start();
                wallpaper.setDownloadListener(downloadListener);

            }
        }
    }



    /**
     * Chooses an unlock path. A VIP goes straight to preUnlockCallback. A VIP-only wallpaper opens
     * subscription and falls back to a reward ad. A price of 0 is free for buyers and ad-free
     * users and costs an interstitial for others. A price of -1 needs a reward ad. Any other price
     * rechecks the stored record and then spends diamonds or offers subscription.
     */
    public void unlockWallpaper(final Activity activity, final Wallpaper wallpaper
            , final OnUnlockAction unlockAction, final IAppCommandInterface iAppCommandInterface, final CommonResultCallback<Boolean> unlockCallback){

        boolean vip = isVip(iAppCommandInterface);
        // Reward-ad fallback used by the subscription paths. It runs only while the free-unlock
        // count is below its maximum and otherwise does nothing. A reward counts as one free
        // unlock and then continues through preUnlockCallback.
        final Runnable tryUseRewardUnlock  = new Runnable() {
            @Override
            public void run() {
                if (UserData.share().getFreeVipWallpaperCount()
                        < UserData.share().getFreeVipWallpaperMaxCount()) {

                    final LoadingDialog dialog = new LoadingDialog(activity);
                    dialog.showDelay(5000L);

                    // The ad message is set both in this process and, when an interface is given,
                    // in the process behind it.
                    ActivityManager.getManager().setAdMessage(activity.getString(R.string.preview_string_48));
                    try {
                        if(iAppCommandInterface != null){
                            iAppCommandInterface.appReceiveCommand("setAdMessage",getContext().getString(R.string.preview_string_48));
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    unlockAction.showReward(new BaseCacheAd.OnAdCallback() {
                        @Override
                        public void onShow() {

                        }

                        @Override
                        public void onDismiss(boolean hsReward, String msg) {
                            dialog.dismiss();

                            // Without a reward the ad's own message is shown, or a default string
                            // when the ad gave none.
                            if(!hsReward){
                                Real4dToast.toast(!TextUtils.isEmpty(msg) ?
                                        msg : getContext().getString(R.string.preview_string_51));
                            }

                            if (hsReward) {
                                EventSend.event("unlock_wallpaper_" + wallpaper.getPriceEventName() +"_ad"
                                        , wallpaper.getName());

                                UserData.share().addFreeVipWallpaperCount();

                                setWallpaper(wallpaper);
                                preUnlockCallback(wallpaper,unlockCallback);
                            }
                        }
                    });
                }
            }
        };


        if(vip){
            preUnlockCallback(wallpaper,unlockCallback);
        }else if(wallpaper.getIsVipBol()){
            unlockAction.openSubscribe(new CommonResultCallback<Boolean>() {
                @Override
                public void onResult(Exception e, Boolean result) {
                    // The subscription result can arrive after the activity is gone, so nothing
                    // more is shown in that case.
                    if (activity.isDestroyed()) {
                        return;
                    }

                    if (!result) {
                        tryUseRewardUnlock.run();
                    }else{
                        // A successful subscription here only logs the event; unlockCallback is
                        // not called on this path.
                        EventSend.event("unlock_wallpaper_"+wallpaper.getPriceEventName()+"_subscribe",wallpaper.getName());
                    }
                }
            });
        }else if(wallpaper.getDiamondCount() == 0){
            if (BusinessPayment.isPurchaseValid() || BusinessPayment.isRemoveAd()) {

                // Buyers and ad-free users of a free wallpaper go straight to the wallpaper
                // preview without calling unlockCallback.
                WallpaperManager.startPreview(wallpaper);

            } else {
                final LoadingDialog loadingDialog = new LoadingDialog(activity);
                loadingDialog.showDelay(5000L);
                unlockAction.showInter(new BaseCacheAd.OnAdCallback() {
                    @Override
                    public void onShow() {

                    }

                    @Override
                    public void onDismiss(boolean hsReward, String msg) {
                        loadingDialog.dismiss();

                        // After the interstitial closes, the wallpaper is unlocked whether or not
                        // the ad actually showed.
                        setWallpaper(wallpaper);

                        preUnlockCallback(wallpaper, unlockCallback);
                    }
                });
            }
        }else if(wallpaper.getDiamondCount() == -1){

            final LoadingDialog loadingDialog = new LoadingDialog(activity);
            loadingDialog.showDelay(5000L);

            unlockAction.showReward(new BaseCacheAd.OnAdCallback() {
                @Override
                public void onShow() {

                }

                @Override
                public void onDismiss(boolean hsReward, String msg) {
                    loadingDialog.dismiss();


                    if(!hsReward){
                        Real4dToast.toast(!TextUtils.isEmpty(msg) ?
                                msg : getContext().getString(R.string.preview_string_51));
                    }

                    if (hsReward) {
                        EventSend.event("unlock_wallpaper_" + wallpaper.getPriceEventName() +"_ad"
                                ,wallpaper.getName());
                        setWallpaper(wallpaper);

                        preUnlockCallback(wallpaper,unlockCallback);
                    }
                }
            });
        }else {
            final LoadingDialog loadingDialog = new LoadingDialog(activity);
            loadingDialog.show();

            // Reloads the stored record in case the wallpaper was unlocked elsewhere; if no record
            // is found, the in-memory wallpaper is used.
            WallpaperDataManager.loadWallpaper(wallpaper.getResourceId(), new CommonResultCallback<Wallpaper>() {
                @Override
                public void onResult(Exception e, Wallpaper enableWallpaper) {
                    loadingDialog.dismiss();

                    if(enableWallpaper == null){
                        enableWallpaper = wallpaper;
                    }

                    if(enableWallpaper.isUnlocked()){
                        // An already unlocked record reports success directly, skipping the
                        // download step in preUnlockCallback.
                        unlockCallback.onResult(null,true);
                        return;
                    }

                    // Counts below -1 reach this point but match no case, so only the
                    // already-unlocked check applies to them.
                    if(wallpaper.getDiamondCount() > 0) {

                        // Enough diamonds: a confirmation dialog records the purchase, marks the
                        // wallpaper unlocked, persists it and then continues.
                        if(PurchaseRecordManager.getCurrentDiamond() >= wallpaper.getDiamondCount()){
                            WallpaperDialog.show(activity, wallpaper.getDiamondCount(), new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    EventSend.event("unlock_wallpaper_" + wallpaper.getPriceEventName()+"_diamond", wallpaper.getName());

                                    PurchaseRecordManager.insertUnlockWallpaper(wallpaper.getResourceId(), wallpaper.getDiamondCount());

                                    wallpaper.setUnlocked(true);
                                    WallpaperDataManager.updateWallpaperUnlockStatus(wallpaper);

                                    setWallpaper(wallpaper);

                                    preUnlockCallback(wallpaper,unlockCallback);
                                }
                            });
                        }else{
                            unlockAction.openSubscribe(new CommonResultCallback<Boolean>() {
                                @Override
                                public void onResult(Exception e, Boolean result) {
                                    if (activity.isDestroyed()) {
                                        return;
                                    }

                                    if (!result) {
                                        // Declining subscription offers a way to get more
                                        // diamonds; if the balance is still short once that dialog
                                        // closes, the reward-ad fallback is tried.
                                        final GetTokenDialog getTokenDialog = new GetTokenDialog(activity);
                                        getTokenDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {

                                                if(PurchaseRecordManager.getCurrentDiamond() < wallpaper.getDiamondCount()){
                                                    tryUseRewardUnlock.run();
                                                }
                                            }
                                        });
                                        getTokenDialog.show();

                                    }else{
                                        setWallpaper(wallpaper);

                                        preUnlockCallback(wallpaper, unlockCallback);

                                        EventSend.event("unlock_wallpaper_"+wallpaper.getPriceEventName()+"_subscribe",wallpaper.getName());
                                    }
                                }
                            });
                        }
                    }
                }
            });


        }
    }

    /**
     * Reports success only once the file is available. If the wallpaper still has to be
     * downloaded, the ad dialog download is started and a completion listener forwards the result;
     * that listener reports true whether the download finished or failed, and it replaces any
     * listener set earlier.
     */
    private void preUnlockCallback(final Wallpaper currentWallpaper
            , final CommonResultCallback<Boolean> unlockCallback){

        if(!currentWallpaper.isDownloaded()){
            showDownloadDialog(currentWallpaper);
            listenerDownloadComplete(new CommonResultCallback<Boolean>() {
                @Override
                public void onResult(Exception e, Boolean result) {
                    unlockCallback.onResult(null,true);
                }
            });
        }else{
            unlockCallback.onResult(null,true);
        }
    }

    /**
     * Without an interface, VIP state comes from the local purchase check; otherwise the remote
     * side is asked for "isVip", and a RemoteException leaves the result false.
     */
    public boolean isVip(IAppCommandInterface iAppCommandInterface){
        boolean vip = false;
        if(iAppCommandInterface == null){
            vip = BusinessPayment.isPurchaseValid();
        }else {
            try {
                vip = iAppCommandInterface.getBoolean("isVip");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return vip;
    }

    /**
     * Copies the SurfaceView's current pixels into a bitmap of the same size and saves it in the
     * app's files directory under the thumbnail's file name. PixelCopy needs API 24, so on older
     * versions nothing is copied or saved. The Handler is bound to the calling thread's looper, so
     * the result callback runs there.
     */
    private void createPreviewThumbnail(SurfaceView mSurfaceView, Wallpaper wallpaper){
        final Bitmap bitmap = Bitmap.createBitmap(mSurfaceView.getWidth(),mSurfaceView.getHeight(), Bitmap.Config.ARGB_8888);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            PixelCopy.request(mSurfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    if (copyResult == PixelCopy.SUCCESS) {
                        String basePath = getContext().getFilesDir().getAbsolutePath();
                        String thumbnailFileName = new File(wallpaper.getThumbnail()).getName();
                        BitmapUtils.saveIconBitmap(bitmap, basePath + "/" + thumbnailFileName);

                    }else {
                        Real4dToast.toast("copy pixel fail");
                    }
                }
            }, new Handler());
        }
    }

    /**
     * Asks the preview to build its thumbnail; for static wallpapers it also requests storage
     * permission, then gets the file through download and saves it with FileUtil.saveImage before
     * showing a confirmation toast.
     */
    private void clipScreen(final Wallpaper wallpaper, PreviewView previewView){
        previewView.createPreviewThumbnail();
        if(wallpaper.getResourceMode() == Wallpaper.RESOURCE_MODE_STATIC) {
            PermissionUtils.requestExternalStorage(new PermissionUtils.RequestResult() {
                @Override
                public void onResult(boolean result) {
                    if(result){
                        wallpaper.download(new DownloadListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(int progress) {

                            }

                            @Override
                            public void onFinish(String file) {
                                FileUtil.saveImage(getContext(),new File(file));
                                Real4dToast.toast(R.string.preview_string_16);
                            }

                            @Override
                            public void onError(String message) {

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Host-supplied actions that unlockWallpaper relies on for ads and subscription. A false
     * result from openSubscribe makes the caller fall back to other unlock options, and showReward
     * reports through onDismiss whether the reward was earned.
     */
    public interface OnUnlockAction {

        void showInter(BaseCacheAd.OnAdCallback onAdCallback);
        void showReward(BaseCacheAd.OnAdCallback onAdCallback);
        void openSubscribe(CommonResultCallback<Boolean> callback);
    }

}
