/*
 * Runs a swipeable full-screen preview of static wallpapers and sends dynamic wallpapers to a
 * separate preview screen. Callers go through the static previewList, which copies the list into
 * the static temp field and starts the activity. onCreate then hands that list to handlerData,
 * which drops feed-ad entries on a worker thread and appends the rest on the main thread.
 * Selecting a page runs preview, which keeps exactly one PreviewView playing, counts views toward
 * reward and interstitial thresholds, and waits for a download when needed. Static counters and
 * the shared LoadMoreTask outlive single instances, and onDestroy clears the task and releases the
 * previews and native ads.
 */
package motivation.reflectly.real4dwallpaper.details;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import lib.common.media.WallpaperConfig;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;
import motivation.reflectly.real4dwallpaper.ad.TTADSettings;
import motivation.reflectly.real4dwallpaper.ad.admob.AdmobNativeAdView;
import motivation.reflectly.real4dwallpaper.ad.max.MaxANativeAdView;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.bean.RewardInfo;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.bean.WallpaperFeedAd;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.details.layout.PreviewWallpaperInfoLayout;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.services.WallpaperManager;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.utils.FileUtil;
import motivation.reflectly.real4dwallpaper.view.LoadingDialog;
import motivation.reflectly.real4dwallpaper.view.ViewPagerRecyclerView;

public class WallpaperPreviewActivity extends AppBaseActivity {
    /**
     * Handoff from previewList to onCreate. Each call replaces it with a fresh copy, so later
     * changes to the caller's list are not seen.
     */
    private static List<Wallpaper> temp;//临时缓存待显示列表
    /**
     * Shared with the caller that supplies more pages. onCreate attaches its completion callback,
     * and onDestroy clears it so a finished activity is no longer reached.
     */
    private static LoadMoreTask loadMoreTask;
    /**
     * Read from preferences once, when the class loads, and written back on each increment, so the
     * count survives restarts.
     */
    public static int rewardCurrentPreviewCount = AppPreference.intValue("rewardCurrentPreviewCount", 0);
    /**
     * When true, the whole list is passed on and load-more is allowed. When false, only the tapped
     * wallpaper is shown, at index 0.
     */
    private static boolean supportScroll = true;
    /**
     * Kept in memory only and shared by all instances. It counts previews since the last
     * back-press interstitial and is compared against the server's preview-ad interval in
     * onBackPressed.
     */
    private static int interCurrentOpenActCount;
    /**
     * Holds only the wallpapers shown as pages. handlerData filters feed-ad entries out before
     * appending, so positions here match adapter positions.
     */
    private List<Wallpaper> mWallpapers = new ArrayList<>();
    /**
     * Index into the list as the caller passed it, ads included. handlerData maps it to a position
     * in the filtered list.
     */
    private int mCurrentIndex = 0;
    /**
     * Set 1 s after a back-press interstitial is requested. Once set, the next back press exits
     * without further ad checks.
     */
    private boolean mShowedDestroyInterAd;
    /**
     * Ensures the special first-page preview in refreshItemData runs only once.
     */
    private boolean mFirstPreviewed;

    /**
     * Bumps both the in-memory interstitial counter and the persisted reward counter together.
     */
    private static void previewCount() {
        interCurrentOpenActCount++;
        AppPreference.putInt("rewardCurrentPreviewCount", ++rewardCurrentPreviewCount);
    }

    /**
     * Clears the persisted reward count in memory and in preferences so both stay equal.
     */
    public static void resetPreviewCount() {
        rewardCurrentPreviewCount = 0;
        AppPreference.putInt("rewardCurrentPreviewCount", 0);
    }

    /**
     * An out-of-range index makes this a no-op. Dynamic wallpapers open
     * DynamicWallpaperPreviewActivity and return early, so neither temp nor loadMoreTask is
     * touched for them.
     */
    public static void previewList(ArrayList<Wallpaper> wallpapers, int currentIndex, LoadMoreTask task) {
        if (currentIndex >= 0 && currentIndex < wallpapers.size()) {//下标有效
            if (!BusinessPayment.isPurchaseValid()) {
                TTADSettings.getAd().preloadInterAd(true);//非订阅用户，预加载广告
                TTADSettings.getAd().preloadPreviewNative(true);//预加载预览广告
            }
            // Only the tapped item's mode is checked. A list whose other items are dynamic still
            // opens this activity when the tapped one is not.
            if (wallpapers.get(currentIndex).getResourceMode() == Wallpaper.RESOURCE_MODE_DYNAMIC) {//动态壁纸，跳转到动态壁纸预览页
                WallpaperConfig.preloadApps(Real4dApplication.current());//预加载Apps
                Activity topActivity = ActivityManager.getManager().getTopActivity();
                if (topActivity != null && topActivity instanceof AppBaseActivity) {
                    //显示loading
                    LoadingDialog progressDialog = new LoadingDialog(topActivity);
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                    ((AppBaseActivity) topActivity).pauseTask = new Runnable() {
                        @Override
                        public void run() {
                            //隐藏loading
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 1600);
                        }
                    };
                }
                // Dynamic previews count toward both the reward and interstitial counters, just as
                // swipes here do in preview.
                previewCount();//预览计数

                Wallpaper wallpaper = wallpapers.get(currentIndex);
                Intent intent = new Intent();
                intent.putExtra("wallpaper", wallpaper);
                ActivityManager.getManager().startActivity(DynamicWallpaperPreviewActivity.class, intent);

                EventSend.event(wallpaper.getEventType() + "_Wallpaper_View", wallpaper.getName());
                EventSend.event("Wallpaper_View");
                return;
            }

            // A null task keeps whatever task an earlier call stored. It does not clear it.
            if (task != null) {
                WallpaperPreviewActivity.loadMoreTask = task;
            }

            Intent intent = new Intent();

            // In scroll mode the start index is passed unchanged. Otherwise the one-item list
            // makes the index 0.
            if (supportScroll) {
                temp = new ArrayList<>(wallpapers);
                intent.putExtra("currentIndex", currentIndex);
            } else {
                temp = new ArrayList<>();
                temp.add(wallpapers.get(currentIndex));
                intent.putExtra("currentIndex", 0);
            }

            ActivityManager.getManager().startActivity(WallpaperPreviewActivity.class, intent);
        }
    }

    private ViewPagerRecyclerView mViewPager;
    private RVListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_wallpaper_preview);
        this.layoutToStatusBar();

        // Shows a cached interstitial on opening only for non-subscribers with ad level 1 who have
        // not removed ads. Without a cache nothing is shown.
        if (!BusinessPayment.isPurchaseValid() && UserData.share().getAdLevel() == 1 && !BusinessPayment.isRemoveAd()) {
            TTADSettings.getAd().showInterstitialAdIfHasCache(null);
        }

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // previewList puts no "wallpapers" extra, so this is normally null, and handlerData then
        // treats the first batch as the initial load.
        mWallpapers = getIntent().getParcelableArrayListExtra("wallpapers");
        mCurrentIndex = getIntent().getIntExtra("currentIndex", 0);

        //标题下移，避开状态栏
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ((FrameLayout) findViewById(R.id.topLayout)).getLayoutParams();
        // Pushes the top bar below the status bar, because layoutToStatusBar lets content draw
        // under it.
        params.topMargin = this.getStatusBarHeight();

        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(mListAdapter = new RVListAdapter());
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Pending preview for the latest selection, kept so the next selection can cancel it.
            Runnable mRunnable;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {//切换时才会触发
                // Debounces fast swipes. Each selection cancels the pending preview, and the 10 ms
                // delayed run fires only if the pager still shows that page.
                if (mRunnable != null) {
                    mHandler.removeCallbacks(mRunnable);
                }
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (position == mViewPager.getCurrentItem()) {//仍停留在该页
                            preview(position);
                        }
                    }
                };
                mHandler.postDelayed(mRunnable, 10);


                // Asks for more pages near the end. With 20 items, selecting position 18 or 19
                // calls onLoad. LoadMoreTask ignores repeats while a load is in flight.
                if (supportScroll && position >= mListAdapter.getItemCount() - 2 && loadMoreTask != null) {
                    loadMoreTask.onLoad();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // New pages arrive through the same handlerData path as the first batch.
        if (loadMoreTask != null) {
            loadMoreTask.setLoadComplete(new CommonResultCallback<List<Wallpaper>>() {
                @Override
                public void onResult(Exception e, List<Wallpaper> result) {
                    handlerData(result);
                }
            });
        }

        // Does nothing if temp is null, for example when the activity is recreated after the
        // process was restarted.
        handlerData(temp);
    }

    /**
     * Appends a batch to the pager and, on the first batch only, selects the page that was tapped.
     */
    private void handlerData(List<Wallpaper> wallpapers) {
        if (wallpapers == null) return;

        // Filtering runs off the main thread. mWallpapers and the adapter are changed only in the
        // posted runnable, which keeps list and adapter updates on the UI thread.
        new Thread() {
            int targetIndex = -1;

            @Override
            public void run() {
                Wallpaper wallpaper = null;
                // Only the first batch picks a target. For load-more batches mWallpapers is
                // non-empty, targetIndex stays -1, and the current page is left alone.
                if ((mWallpapers == null || mWallpapers.isEmpty()) && mCurrentIndex < wallpapers.size()) {//非加载更多（首次加载），并且下标有效
                    wallpaper = wallpapers.get(mCurrentIndex);
                }
                final List<Wallpaper> temp = new ArrayList<>();
                for (Wallpaper w : wallpapers) {
                    // Ads are skipped, so indices shift. For [A, Ad, B, C] with mCurrentIndex 2,
                    // the target B lands at targetIndex 1 in [A, B, C].
                    if (w instanceof WallpaperFeedAd) continue;//这是广告，忽略
                    // Matching is by reference, not equals, so only the exact object the caller
                    // tapped is selected.
                    if (wallpaper != null && wallpaper == w) {
                        targetIndex = temp.size();//定位指向的下标
                    }
                    temp.add(w);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mWallpapers == null) {
                            mWallpapers = new ArrayList<>();
                        }
                        mWallpapers.addAll(temp);
                        // Only the appended pages are announced, so the page on screen keeps its
                        // running preview instead of being rebound to its thumbnail.
                        mListAdapter.notifyItemRangeInserted(mWallpapers.size() - temp.size(), temp.size());

                        // setCurrentItem triggers onPageSelected, which starts the preview. Target
                        // 0 causes no page change, so refreshItemData covers that case.
                        if (targetIndex != -1 && targetIndex < mWallpapers.size()) {//定位
                            mViewPager.setCurrentItem(targetIndex);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Works in two stages. It first closes an open adjust frame and stays on the page, and only
     * then applies the exit-ad rule.
     */
    @Override
    public void onBackPressed() {
        //如果正在adjust，那就隐藏调节边框
        int currentItem = mViewPager.getCurrentItem();
        if (mWallpapers != null && currentItem >= 0 && currentItem < mWallpapers.size()) {
            Wallpaper wallpaper = mWallpapers.get(currentItem);
            if (wallpaper.showAdjust) {
                wallpaper.showAdjust = false;
                // Pages are tagged with their Integer position in onBindViewHolder, so this finds
                // the current page's view if it is attached.
                View childAt = mViewPager.findViewWithTag(currentItem);
                if (childAt != null) {
                    PreviewView previewView = childAt.findViewById(R.id.previewView);
                    if (previewView != null) {
                        previewView.showAdjust(false);
                        // Returns only when the frame was actually hidden on screen. Otherwise the
                        // flag is cleared and the back press goes on to the exit logic.
                        return;
                    }
                }
            }
        }

        if (mShowedDestroyInterAd) {
            super.onBackPressed();
        } else if (!BusinessPayment.isPurchaseValid() && !BusinessPayment.isRemoveAd()) {//非订阅且未移除广告
            // Example: with interval 3, the third counted preview since the last reset shows an ad
            // on back. The activity then closes in onDismiss instead of going back at once.
            if (interCurrentOpenActCount >= UserData.share().getPreviewAdInterval()) {
                interCurrentOpenActCount = 0;
                TTADSettings.getAd().showInterstitialAdIfHasCache(new BaseCacheAd.OnAdCallback() {
                    @Override
                    public void onShow() {

                    }

                    @Override
                    public void onDismiss(boolean hsReward, String e) {
                        finish();
                    }
                });
                // If the ad does not appear or the user presses back again, the press after this
                // delay exits normally.
                mHandler.postDelayed(new Runnable() {//1秒后再次返回直接退出
                    @Override
                    public void run() {
                        mShowedDestroyInterAd = true;
                    }
                }, 1000);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the one active PreviewView is paused and resumed. Other pages stay stopped.
        if (mCurrentPreviewView != null) {
            mCurrentPreviewView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCurrentPreviewView != null) {
            mCurrentPreviewView.onPause();
        }
    }

    /**
     * The only PreviewView allowed to play. preview stops the old one before switching.
     */
    private PreviewView mCurrentPreviewView;//只允许1个预览
    /**
     * Lets repeated preview calls for the same wallpaper, such as after a download or a set-button
     * callback, skip counting.
     */
    private Wallpaper mLastPreviewWallpaper;
    /**
     * Per-activity count of distinct previews, checked against the server's preview insert-ad
     * value.
     */
    private int mCurrentInterPreviewCount = 0;

    /**
     * Starts the preview for the page at position current, or returns if the activity is gone, the
     * page view is not attached, or the entry is an ad.
     */
    private void preview(int current) {
        if (isDestroyed()) return;//页面已不存在

        View item = mViewPager.findViewWithTag(current);
        // The page may have been recycled between selection and this call, in which case nothing
        // is done.
        if (item == null) return;//已滑动到其他item

        final PreviewView previewView = item.findViewById(R.id.previewView);
        final Wallpaper wallpaper = mWallpapers.get(current);

        if (wallpaper instanceof WallpaperFeedAd) return;//这是广告，忽略


        // Counts only when the wallpaper changes, so one page counts once however often it is
        // previewed.
        if (wallpaper != mLastPreviewWallpaper) {
            previewCount();//预览计数
            RewardInfo.checkWatchWallpaperReward();

            mCurrentInterPreviewCount++;
        }
        mLastPreviewWallpaper = wallpaper;


        if (!BusinessPayment.isPurchaseValid() && !BusinessPayment.isRemoveAd()) { //非订阅用户，且未移除全局广告，判断预览广告次数（服务器配置）
            int previewInsertAd = UserData.share().getPreviewInsertAd();
            // Example: with previewInsertAd 5, preloading starts from the third new preview and
            // the ad shows on the fifth, after which the count restarts at 0. This check runs on
            // every call, so a value of zero or less shows an ad each time.
            if (mCurrentInterPreviewCount >= previewInsertAd - 2) {
                TTADSettings.getAd().preloadInterAd(true);//提前加载
            }
            if (mCurrentInterPreviewCount >= previewInsertAd) {
                mCurrentInterPreviewCount = 0;
                TTADSettings.getAd().showInterstitialAdIfHasCache(null);
            }
        }


        // Switching pages stops the previous PreviewView first, so at most one plays.
        if (previewView != mCurrentPreviewView) {
            if (mCurrentPreviewView != null) {
                mCurrentPreviewView.stop();
            }

            mCurrentPreviewView = previewView;
        }

        PreviewWallpaperInfoLayout infoLayout = item.findViewById(R.id.info_layout);
        //UI信息
        infoLayout.setWallpaper(wallpaper);

        //预览动画
        EventSend.event(wallpaper.getEventType() + "_Wallpaper_View", wallpaper.getName());
        EventSend.event("Wallpaper_View");
        // A downloaded wallpaper plays at once and its watch time is recorded. Otherwise playback
        // waits for the info layout's download callback.
        if (wallpaper.isDownloaded()) {
            infoLayout.loading.stop();
            WallpaperDataManager.updateWallpaperWatchTime(wallpaper, System.currentTimeMillis());
            mCurrentPreviewView.preview();
        } else {
            infoLayout.listenerDownloadComplete(new CommonResultCallback<Boolean>() {
                @Override
                public void onResult(Exception error, Boolean result) {
                    // The result is dropped if the download failed or the user has moved to
                    // another page. The page is then rebound so it shows the downloaded content
                    // before playing.
                    if (result && current == mViewPager.getCurrentItem()) {//下载完成且仍在当前页
                        WallpaperDataManager.updateWallpaperWatchTime(wallpaper, System.currentTimeMillis());
                        refreshItemData(item);
                        previewView.preview();
                    }
                }
            });
        }
    }


    /**
     * Binds one page view to its wallpaper. The position comes from the view's tag, so the tag
     * must be set first, as onBindViewHolder does.
     */
    private void refreshItemData(View item) {
        if (isDestroyed()) return;//页面已不存在

        int wallpaperPosition = (Integer) item.getTag();
        final Wallpaper wallpaper = mWallpapers.get(wallpaperPosition);
        final PreviewView previewView = item.findViewById(R.id.previewView);

        PreviewWallpaperInfoLayout infoLayout = item.findViewById(R.id.info_layout);

        //UI信息
        infoLayout.setWallpaper(wallpaper);

        //Adjust button
        infoLayout.adjustButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adjust state lives on the Wallpaper object, so it outlasts view recycling
                // and onBackPressed can read it.
                wallpaper.showAdjust = !wallpaper.showAdjust;
                previewView.showAdjust(wallpaper.showAdjust);
            }
        });

        //SetWallpaper button
        infoLayout.setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonWallpaperClick(wallpaper);
            }
        });

        previewView.setWallpaper(wallpaper);
        // Restores the saved adjust state after the view is rebound or recycled.
        previewView.showAdjust(wallpaper.showAdjust);

        // The first page gets no onPageSelected call, so when the tapped index is 0 its preview is
        // started here, once.
        if (mCurrentIndex == 0 && !mFirstPreviewed && wallpaperPosition == 0) {//首次预览
            mFirstPreviewed = true;
            preview(wallpaperPosition);
        }
    }

    /**
     * Unlocking works through the current page's info layout, which asks back here for an
     * interstitial, a rewarded video or the subscription screen as needed.
     */
    private void setButtonWallpaperClick(final Wallpaper wallpaper) {
        View childAt = mViewPager.findViewWithTag(mViewPager.getCurrentItem());
        PreviewWallpaperInfoLayout infoLayout = childAt.findViewById(R.id.info_layout);
        infoLayout.unlockWallpaper(this, wallpaper, new PreviewWallpaperInfoLayout.OnUnlockAction() {
            @Override
            public void showInter(BaseCacheAd.OnAdCallback callback) {
                TTADSettings.getAd().showInterstitialAd(WallpaperPreviewActivity.this, 5000, 0, callback);
            }

            @Override
            public void showReward(BaseCacheAd.OnAdCallback callback) {
                TTADSettings.getAd().showRewardVideo(WallpaperPreviewActivity.this, callback);
            }

            @Override
            public void openSubscribe(CommonResultCallback<Boolean> callback) {
                SubscriptionActivity.subscribe(WallpaperPreviewActivity.this, "set_wallpaper", wallpaper, callback);
            }
        }, null, new CommonResultCallback<Boolean>() {
            @Override
            public void onResult(Exception error, Boolean result) {
                // After unlocking, a downloaded wallpaper replays on the current page and is
                // handed to WallpaperManager.startPreview.
                if (wallpaper.isDownloaded()) {
                    preview(mViewPager.getCurrentItem());
                    WallpaperManager.startPreview(wallpaper);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cleared before release so a late onComplete from the shared task no longer reaches this
        // instance. The next previewList call must supply a new task.
        loadMoreTask = null;

        // Only children still attached to the pager are reached. Recycled pages are not released
        // here.
        for (int i = 0; i < mViewPager.getChildCount(); i++) {//释放预览
            View item = mViewPager.getChildAt(i);
            PreviewView previewView = item.findViewById(R.id.previewView);
            if (previewView != null) previewView.release();
        }

        // Walks the whole view tree, because native ad views can sit at any depth inside a page.
        List<View> allViews = FileUtil.getAllViews(mViewPager);
        for (View view : allViews) {//释放原生广告
            if (view instanceof AdmobNativeAdView) {
                ((AdmobNativeAdView) view).onDestroy();
            }
            if (view instanceof MaxANativeAdView) {
                ((MaxANativeAdView) view).onDestroy();
            }
        }

        super.onDestroy();

        // Sent after super.onDestroy, so it is recorded even though the activity is already torn
        // down.
        EventSend.event("exit_wallpaper_preview");
    }


    //-------------适配器---------------
    class RVListAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // getItemViewType returns only 0 or 1, so 0 is a wallpaper page, 1 is a feed ad, and
            // any other value gets the loading layout.
            if (viewType == 0) {
                return new WHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_pager_wallpaper_preview, parent, false));
            } else if (viewType == 1) {
                return new AdHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_ad_preview, parent, false));

            } else {
                return new LoadHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_pager_wallpaper_preview_loading, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The Integer position tag is what findViewWithTag, preview and refreshItemData use to
            // find a page. Without it those lookups return null.
            holder.itemView.setTag(position);
            if (holder instanceof WHolder) {//预览
                WHolder wHolder = (WHolder) holder;
                refreshItemData(wHolder.itemView);
            } else if (holder instanceof AdHolder) {
                AdHolder adHolder = (AdHolder) holder;
                // Reached only for positions whose entry is a WallpaperFeedAd, as getItemViewType
                // decides.
                Wallpaper wallpaper = mWallpapers.get(position);
                ((WallpaperFeedAd) wallpaper).loadAdmobWithPreview(adHolder.mAdLayout);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The view type depends only on the entry's class, so ads and wallpapers get different
            // holders and layouts.
            Wallpaper wallpaper = mWallpapers.get(position);
            if (wallpaper instanceof WallpaperFeedAd) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            // Reports 0 while mWallpapers is still null, before the first batch is posted.
            return mWallpapers == null ? 0 : mWallpapers.size();
        }

        class LoadHolder extends RecyclerView.ViewHolder {
            public LoadHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        class WHolder extends RecyclerView.ViewHolder {
            public WHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        public class AdHolder extends RecyclerView.ViewHolder {
            /**
             * Looked up once per holder and reused across binds.
             */
            AdmobNativeAdView mAdLayout;

            public AdHolder(View itemView) {
                super(itemView);
                mAdLayout = itemView.findViewById(R.id.ad_layout);
            }
        }
    }

    //-------------加载更多的回调---------------
    public static class LoadMoreTask {
        /**
         * True when no load is in flight. It starts true, so the first onLoad goes ahead.
         */
        boolean lastComplete = true;
        CommonResultCallback<List<Wallpaper>> completeCallback;

        /**
         * Only flips the in-flight flag. A second call before onComplete returns early, so
         * overlapping page requests are ignored.
         */
        public void onLoad() {
            if (!lastComplete) return;
            lastComplete = false;
        }

        /**
         * Clears the flag before forwarding, so the callback may request the next load at once.
         * With no callback attached, the batch is dropped.
         */
        public void onComplete(List<Wallpaper> wallpapers) {
            lastComplete = true;
            if (completeCallback != null) completeCallback.onResult(null, wallpapers);
        }

        /**
         * Only one listener is kept. A later activity calling this replaces the earlier one.
         */
        public void setLoadComplete(CommonResultCallback<List<Wallpaper>> callback) {
            completeCallback = callback;
        }
    }
}
