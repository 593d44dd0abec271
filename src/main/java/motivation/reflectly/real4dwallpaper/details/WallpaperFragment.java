/*
 * Shows a paged three-column grid of wallpapers for one source picked by the fragment arguments: a
 * category id above zero, -1 for the hot list, -2 for the recommended list, or otherwise a
 * resource mode. onCreateView builds the list once and sends pull-to-refresh, footer and in-list
 * load-more requests to load, which picks a WallpaperDataManager query or loadWithRecommend and
 * writes the results into the adapter and the paging state. The first recommended page tries, in
 * order, the static preloadData, a downloaded recommend.json, the saved "main_fragment_last_data"
 * JSON, a bundled asset and then the hot list; loadHotFinish saves that page back to preferences.
 * An interstitial ad is timed from when scrolling stops, and EventBus events can trigger a refresh
 * or open the first item.
 */
package motivation.reflectly.real4dwallpaper.details;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.TTADSettings;
import motivation.reflectly.real4dwallpaper.ad.admob.AdmobNativeAdView;
import motivation.reflectly.real4dwallpaper.ad.max.MaxANativeAdView;
import motivation.reflectly.real4dwallpaper.adapter.NativeAdAdapter;
import motivation.reflectly.real4dwallpaper.adapter.WallpaperListAdapter;
import motivation.reflectly.real4dwallpaper.base.AppBaseFragment;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.bean.RewardInfo;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.http.DownloadListener;
import motivation.reflectly.real4dwallpaper.http.HttpRequestClient;
import motivation.reflectly.real4dwallpaper.main.AppConfig;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.utils.AppImageLoader;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.FileUtil;
import motivation.reflectly.real4dwallpaper.view.refresh.RefreshBottom;
import motivation.reflectly.real4dwallpaper.view.refresh.RefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperFragment extends AppBaseFragment {
    private View mView;
    private WallpaperListAdapter mListAdapter;
    private RefreshLayout mRefreshLayout;
    /**
     * Set once the delayed first refresh in initLoad has started, so later appearances of the
     * fragment do not refresh again.
     */
    private boolean mLoaded;
    /**
     * Guards load: while a request is in flight, further load calls return without doing anything
     * until the result callback clears it.
     */
    private boolean mLoading;
    private int mCategoryId;
    private int mResourceMode;
    private RecyclerView mRecyclerView;
    /**
     * Set when a page comes back shorter than mPageSize and cleared on page 0; in dynamic resource
     * mode it switches later pages to the hot list.
     */
    private boolean mDataIsEmpty = false;
    private RecyclerView.Adapter nativeAdAdapter;
    private Handler mHandler = new Handler();
    //该值用于记录从第几页已经没有数据了
    private int mDataEmptyOffsetPager = 0;
    /**
     * Every query asks for this many items; a result with fewer items counts as the end of that
     * source.
     */
    private int mPageSize = 30;
    /**
     * While true, the downloaded recommend list is left in file order instead of shuffled; it
     * comes from the "mFirstLoadRecommend" preference and is cleared after the second finished
     * download.
     */
    private boolean mFirstLoadRecommend = true;

    /**
     * The id is read back in onCreateView; because no resource mode is stored, mResourceMode
     * defaults to -1 there.
     */
    public static WallpaperFragment createWithCategory(int cateId) {
        WallpaperFragment fragment = new WallpaperFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("categoryId", cateId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Leaves categoryId at its default of 0, so load uses the resource-mode branch for this
     * fragment.
     */
    public static WallpaperFragment createWithResourceMode(int mode) {
        WallpaperFragment fragment = new WallpaperFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("resourceMode", mode);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shared by all instances: filled by preloadHome, shown by loadCache on the recommended tab,
     * and set to null once a recommended page 0 result arrives in load.
     */
    public static List<Wallpaper> preloadData;

    /**
     * Runs the recommended page 0 path on a temporary fragment that has no view, so mListAdapter
     * is null and the cache-display step is skipped; the callback always receives a null
     * exception, whatever the load reported.
     */
    public static void preloadHome(CommonResultCallback<List<Wallpaper>> callback) {
        new WallpaperFragment().loadWithRecommend(0, new CommonResultCallback<List<Wallpaper>>() {
            @Override
            public void onResult(Exception e, List<Wallpaper> result) {
                preloadData = result;
                if (callback != null) {
                    callback.onResult(null, result);
                }
                preloadFirstWallpaper();
            }
        });
    }

    /**
     * Starts downloading the first preloaded wallpaper in advance, but only when preloadData is
     * non-empty and the user has not yet been through the set-wallpaper guide.
     */
    public static void preloadFirstWallpaper() {
        if (preloadData != null
                && preloadData.size() > 0
                && !UserData.share().isGuidedSetWallpaper()) {
            Wallpaper firstWallpaper = preloadData.get(0);
            firstWallpaper.download(null);
        }
    }

    /**
     * Reads the flag early so that temporary instances such as the one in preloadHome also see it;
     * onCreateView reads it again before clearing it.
     */
    public WallpaperFragment() {
        mFirstLoadRecommend = AppPreference.booleanValue("mFirstLoadRecommend", true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; the two @Subscribe methods receive events only
        // between these calls.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Walks every view under the list and releases native ad views of both types before the
        // fragment is destroyed.
        if (mRecyclerView != null) {
            List<View> views = FileUtil.getAllViews(mRecyclerView);
            for(View v : views) {
                if(v instanceof AdmobNativeAdView) {
                    ((AdmobNativeAdView) v).onDestroy();
                }
                if(v instanceof MaxANativeAdView) {
                    ((MaxANativeAdView) v).onDestroy();
                }
            }
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built only once per fragment instance; when the fragment's view is created
        // again, the kept view is detached from its old parent so it can be returned and attached
        // again.
        if (mView == null) {
            // Reads the flag and then stores false, so only the first view ever created sees true;
            // every later one skips the unshuffled first-load behaviour.
            mFirstLoadRecommend = AppPreference.booleanValue("mFirstLoadRecommend", true);
            AppPreference.putBoolean("mFirstLoadRecommend",false);
            // Both factory methods set arguments, so getArguments is not null for fragments made
            // through them.
            mCategoryId = getArguments().getInt("categoryId", 0);
            mResourceMode = getArguments().getInt("resourceMode", -1);
            mView = inflater.inflate(R.layout.fragment_wallpaper_list, null);
            mRefreshLayout = mView.findViewById(R.id.refresh_layout);
            mRefreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh always restarts from page 0, which also resets the
                    // end-of-data state in load.
                    load(0, null);
                }

                @Override
                public void onLoad(int pageIndex, @Nullable Object pageArg) {
                    load(pageIndex + 1, null);
                }
            });
            mRecyclerView = mView.findViewById(R.id.recyclerView);
            GridLayoutManager layoutManager = new GridLayoutManager(mView.getContext(), 3);
            mRecyclerView .setLayoutManager(layoutManager);
            // Loading started from inside the list asks for the page after the footer's current
            // index and then scrolls to the last item so the new rows are visible.
            mListAdapter = new WallpaperListAdapter(mRecyclerView, true, new WallpaperPreviewActivity.LoadMoreTask() {
                @Override
                public void onLoad() {
                    load(mListAdapter.getFootView().getPageIndex() + 1, new CommonResultCallback<List<Wallpaper>>() {
                        @Override
                        public void onResult(Exception e, List<Wallpaper> result) {
                            onComplete(result);
                            mRecyclerView.scrollToPosition(mListAdapter.getItemCount() - 1);
                        }
                    });
                }
            });
            // The RecyclerView gets the ad-wrapping adapter, while wallpaper data is still set and
            // read through mListAdapter.
            nativeAdAdapter = NativeAdAdapter.createAdapter(getActivity(), mListAdapter);
            mRecyclerView.setAdapter(nativeAdAdapter);
            mListAdapter.getFootView().setOnFootViewLoadListener(new RefreshBottom.OnFootViewLoadListener() {
                @Override
                public void onLoad(int pageIndex, @Nullable Object pageArg) {
                    load(pageIndex + 1, null);
                }
            });
            ImageView backToTop = mView.findViewById(R.id.back_to_top);
            backToTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRecyclerView.scrollToPosition(0);
                }
            });
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // Each time scrolling stops, the interstitial countdown starts over.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        updateNextDelayAd();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // The back-to-top button appears once the first visible position reaches 12
                    // and hides again below it.
                    if (((GridLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition() >= 12) {
                        backToTop.setVisibility(View.VISIBLE);
                    } else {
                        backToTop.setVisibility(View.GONE);
                    }
                }
            });

            // Cached data is shown first so the list is not blank while initLoad's refresh runs.
            loadCache();
            initLoad();
        } else if(mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        return mView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Restarts the ad countdown when the fragment resumes; onPause cancels it so it cannot
        // fire in the background.
        updateNextDelayAd();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (delayAdRunnable != null) {
            mHandler.removeCallbacks(delayAdRunnable);
        }
    }

    /**
     * The single pending ad task, kept so it can be cancelled before it is replaced or when the
     * fragment pauses.
     */
    private Runnable delayAdRunnable;

    /**
     * Does nothing unless the ad level is 1 and no purchase or remove-ad option is active.
     * Otherwise it cancels the pending task, preloads an interstitial and posts a new task after
     * getListAdDelay seconds (for example 30 gives 30000 ms); the task shows a cached ad only if
     * the fragment is still resumed.
     */
    private void updateNextDelayAd() {
        if (UserData.share().getAdLevel() != 1 
                || BusinessPayment.isPurchaseValid()
                || BusinessPayment.isRemoveAd()) {
            return;
        }
        if (delayAdRunnable != null) {
            mHandler.removeCallbacks(delayAdRunnable);
        }
        delayAdRunnable = new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    TTADSettings.getAd().showInterstitialAdIfHasCache(null);
                }
            }
        };
        TTADSettings.getAd().preloadInterAd(true);
        mHandler.postDelayed(delayAdRunnable, UserData.share().getListAdDelay() * 1000);
    }

    /**
     * Counts finished recommend downloads while mFirstLoadRecommend is true; at 2 the flag is
     * cleared, so the third and later downloads are shuffled.
     */
    private int mLoadRecommendCount = 0;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDbFileUpdate(WallpaperDataManager.WallpaperDataManagerEvent event) {
        // A wallpaper data update event reloads the list from page 0.
        mRefreshLayout.startRefresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRewardTaskWatchWallpaper(RewardInfo rewardInfo) {
        // A reward with id 5 opens the first item, but only on the recommended list (category -2).
        if(rewardInfo.getId() == 5
                && mCategoryId == -2) {
            if(mListAdapter != null) {
                mListAdapter.invokeItemClick(0);
            }
        }
    }

    @Override
    public void onWillAppear() {
        super.onWillAppear();
        initLoad();
    }

    /**
     * Only the recommended list has a cache: preloadData if present, otherwise the saved page 0
     * JSON, which is "[]" when nothing has been saved.
     */
    private void loadCache() {
        if (mCategoryId == -2) {
            //加载preloadData
            if (preloadData != null) {
                mListAdapter.setData(preloadData);
                return;
            }
            //加载缓存
            String json = AppPreference.stringValue("main_fragment_last_data", "[]");
            List<Wallpaper> list = Wallpaper.fromJsonArr(json);
            mListAdapter.setData(list);
        }
    }

    /**
     * mIsAppear is checked now and again after 100 ms, and mLoaded makes sure the automatic
     * refresh happens only once per fragment.
     */
    private void initLoad() {
        if (mIsAppear) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mIsAppear && !mLoaded) {
                        mLoaded = true;
                        mRefreshLayout.startRefresh();
                    }
                }
            }, 100);
            
        }
    }

    /**
     * Builds a result callback and sends it to the query for this source; the callback fills or
     * extends the adapter, updates the paging index and footer state, records a short page as the
     * end of data, ends the refresh animation and then calls complete.
     */
    private void load(int pageIndex, CommonResultCallback<List<Wallpaper>> complete) {
        if (mLoading) {
            return;
        }
        if (pageIndex == 0) {
            mDataIsEmpty = false;
            mDataEmptyOffsetPager = 0;
        }
        mLoading = true;
        CommonResultCallback<List<Wallpaper>> loadResultCallback = new CommonResultCallback<List<Wallpaper>>() {
            @Override
            public void onResult(Exception e, List<Wallpaper> result) {
                // A null result becomes an empty list so the size checks and adapter calls below
                // still work.
                if (result == null) {
                    result = new ArrayList<>();
                }
                // Hot and recommended items are tagged with the list they came from.
                if (mCategoryId == -2 || mCategoryId == -1) {
                    for (Wallpaper wallpaper : result) {
                        wallpaper.from = mCategoryId;
                    }
                }
                mLoading = false;
                // On the recommended list, page 0 normally matches the preloadData that loadCache
                // already showed, so preloadData is dropped and the adapter is replaced only if it
                // is still empty.
                if (pageIndex == 0) {
                    if (mCategoryId == -2 && preloadData != null && !preloadData.isEmpty()) {
                        preloadData = null;
                        if (mListAdapter.getData() == null || mListAdapter.getData().isEmpty()) {
                            mListAdapter.setData(result);
                        }
                    } else {
                        mListAdapter.setData(result);
                    }
                } else {
                    mListAdapter.addList(result);
                }
                if(result.size() > 0) {
                    mListAdapter.getFootView().setPageParams(pageIndex, null);
                    mRefreshLayout.setPageParams(pageIndex, null);
                }
                // Dynamic mode never takes the 13 footer state here because, after its own data
                // runs out, it continues with the hot list.
                if (result.size() < mPageSize && mResourceMode != Wallpaper.RESOURCE_MODE_DYNAMIC) {
                    mListAdapter.getFootView().finish(13);
                } else {
                    mListAdapter.getFootView().finish(12);
                }
                mListAdapter.getFootView().setPageParams(pageIndex, null);
                mRefreshLayout.setPageParams(pageIndex, null);
                //证明已经没有数据了
                if (result.size() < mPageSize) {
                    mDataIsEmpty = true;
                    mDataEmptyOffsetPager = pageIndex;
                }
                // Ends the refresh animation before calling complete, so complete sees the updated
                // adapter.
                mRefreshLayout.finish();
                if (complete != null) {
                    complete.onResult(null, result);
                }
            }
        };
        int categoryId = mCategoryId;
        if (categoryId > 0) {
            WallpaperDataManager.loadWallpaperWithCategory(categoryId, pageIndex, mPageSize, loadResultCallback);
        } else if (categoryId == -1) {
            WallpaperDataManager.loadWallpapersWithHot(pageIndex, mPageSize, loadResultCallback);
        } else if (categoryId == -2) {
            loadWithRecommend(pageIndex, loadResultCallback);
        } else {
            // Dynamic and canvas modes are always requested together; any other mode is requested
            // on its own.
            List<Integer> modeList = new ArrayList<>();
            modeList.add(mResourceMode);
            if (mResourceMode == Wallpaper.RESOURCE_MODE_DYNAMIC) {
                modeList.add(Wallpaper.RESOURCE_MODE_CANVAS);
            } else if (mResourceMode == Wallpaper.RESOURCE_MODE_CANVAS) {
                modeList.add(Wallpaper.RESOURCE_MODE_DYNAMIC);
            }
            // Once dynamic data has run short, later pages come from the hot list, counted from
            // the page where it ran short.
            if (mDataIsEmpty && mResourceMode == Wallpaper.RESOURCE_MODE_DYNAMIC) {
                WallpaperDataManager.loadWallpapersWithHot(pageIndex - mDataEmptyOffsetPager, mPageSize, loadResultCallback);
            } else {
                WallpaperDataManager.loadWallpaperByResourceMode(modeList, mCategoryId, pageIndex, mPageSize, loadResultCallback);
            }
        }
    }

    /**
     * Page 0 goes through the preload, download and fallback chain; later pages read the hot list
     * with the same page index.
     */
    private void loadWithRecommend(int pageIndex, CommonResultCallback<List<Wallpaper>> complete) {
        if (pageIndex == 0) {
            //如果预加载数据正常，则使用预加载数据
            if (preloadData != null && !preloadData.isEmpty()) {
                List<Wallpaper> finalData = new ArrayList<>(preloadData);
                if (complete != null) {
                    complete.onResult(null, finalData);
                }
                return;
            }

            //如果列表为空，先显示缓存
            if(mListAdapter != null) {
                List<Wallpaper> oldlist = mListAdapter.getData();
                if (oldlist == null || oldlist.isEmpty()) {
                    String json = AppPreference.stringValue("main_fragment_last_data", "[]");
                    List<Wallpaper> list = Wallpaper.fromJsonArr(json);
                    mListAdapter.setData(list);
                }
            }
            //下载推荐
            AppConfig.checkAppConfigUpdate(Real4dApplication.current(), "", true);
            // The recommend file is saved in app-private storage and then read back from this
            // path.
            String path = Real4dApplication.current().getFilesDir().getAbsolutePath() + "/recommend.json";
            HttpRequestClient.downloadFile(AppImageLoader.getLoadUrl("recommend.json"), path, new DownloadListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onFinish(String path) {
                    try {
                        if(mFirstLoadRecommend) {
                            mLoadRecommendCount ++;
                            if(mLoadRecommendCount >= 2) {
                                mFirstLoadRecommend = false;
                            }
                        }
                        String json = FileUtil.stream2String(new FileInputStream(path), "utf-8");
                        JSONObject obj = new JSONObject(json);
                        JSONArray jsonArray = obj.optJSONArray("recommend");
                        List<Wallpaper> list = Wallpaper.fromJsonArr(jsonArray);
                        // List order is kept only during the first-load phase; after that each
                        // download is shuffled.
                        if(!mFirstLoadRecommend) {
                            Collections.shuffle(list);
                        }
                        // Results are passed back through mHandler, on the thread where the
                        // fragment was created, because adapter updates follow.
                        if (list != null && !list.isEmpty()) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadHotFinish(pageIndex, list, complete);
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadDefault();
                                }
                            });
                        }
                        WallpaperDataManager.updateNewWallpaper(list);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadDefault();
                            }
                        });
                    }
                }

                @Override
                public void onError(String e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadDefault();
                        }
                    });
                }

                // Fallback order: the saved page 0 JSON, then the bundled recommend.json asset,
                // then the hot list; whichever is used still passes through loadHotFinish.
                private void loadDefault() {
                    String json = AppPreference.stringValue("main_fragment_last_data", "[]");
                    List<Wallpaper> list = Wallpaper.fromJsonArr(json);
                    if (list != null && !list.isEmpty()) {
                        loadHotFinish(pageIndex, list, complete);
                    } else {
                        try {
                            String dftJson = FileUtil.readAssetsFileContent(Real4dApplication.current(), "recommend.json", "utf-8");
                            JSONObject obj = new JSONObject(dftJson);
                            JSONArray jsonArray = obj.optJSONArray("recommend");
                            list = Wallpaper.fromJsonArr(jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (list != null && !list.isEmpty()) {
                            loadHotFinish(pageIndex, list, complete);
                        } else {
                            WallpaperDataManager.loadWallpapersWithHot(pageIndex, mPageSize, new CommonResultCallback<List<Wallpaper>>() {
                                @Override
                                public void onResult(Exception e, List<Wallpaper> result) {
                                    loadHotFinish(pageIndex, result, complete);
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // Pages after 0 of the recommended list use the hot list with the same index and size.
            WallpaperDataManager.loadWallpapersWithHot(pageIndex, mPageSize, new CommonResultCallback<List<Wallpaper>>() {
                @Override
                public void onResult(Exception e, List<Wallpaper> result) {
                    loadHotFinish(pageIndex, result, complete);
                }
            });
        }
    }

    /**
     * Static, so the two-hour shuffle timer is shared by every instance; it starts at the first
     * page 0 load in the process.
     */
    private static long lastShuffle = 0;

    /**
     * For page 0 only, it may reshuffle and then saves the list as the "main_fragment_last_data"
     * JSON that loadCache and loadDefault read back; every page is then passed on to complete.
     */
    private void loadHotFinish(int pageIndex, List<Wallpaper> result, CommonResultCallback<List<Wallpaper>> complete) {
        if (pageIndex == 0) {
            //使用推荐的化，只有地一页才需要进行保存
            if(lastShuffle == 0) {
                lastShuffle = System.currentTimeMillis();
            }
            // Reshuffles only from install day 2 on and at most once every 7200000 ms (2 hours);
            // for example a reload 3 hours after the timer started shuffles and restarts it, while
            // one after 1 hour keeps the order.
            if(WallpaperDataManager.getInstallDayCount() >= 2) {
                if(System.currentTimeMillis() - lastShuffle >= 7200000L) {
                    Collections.shuffle(result);
                    lastShuffle = System.currentTimeMillis();
                }
            }
            JSONArray jsonArray = new JSONArray();
            for (Wallpaper wallpaper : result) {
                jsonArray.put(wallpaper.toJsonObject());
            }
            AppPreference.putString("main_fragment_last_data", jsonArray.toString());
        }
        if (complete != null) {
            complete.onResult(null, result);
        }
    }
}
