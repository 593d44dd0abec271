/*
 * Shows the wallpapers the user has watched in a three-column grid, pulling them from
 * WallpaperDataManager 21 at a time. Each path ends in load: first open, pull-to-refresh, the
 * footer's load-more, the LoadMoreTask given to the adapter, and the trash confirmation. For page
 * 0, load replaces the list; for any later page it appends. load then records the page index in
 * both the footer and the refresh layout, marks the footer as either having more or being
 * exhausted, and toggles the empty view.
 */
package motivation.reflectly.real4dwallpaper.details;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.adapter.NativeAdAdapter;
import motivation.reflectly.real4dwallpaper.adapter.WallpaperListAdapter;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.utils.AlertDialog;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.view.refresh.RefreshBottom;
import motivation.reflectly.real4dwallpaper.view.refresh.RefreshLayout;

public class WatchedWallpaperActivity extends AppBaseActivity {

    View mEmptyView;
    WallpaperListAdapter mListAdapter;
    /**
     * Wraps mListAdapter, and the RecyclerView is given this wrapper rather than the list adapter
     * itself.
     */
    RecyclerView.Adapter nativeAdAdapter;
    RefreshLayout mRefreshLayout;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watched_wallpaper_list);
        layoutToStatusBar();
        mEmptyView = findViewById(R.id.empty);

        mRefreshLayout = findViewById(R.id.refresh_layout);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Three columns, so a full page of 21 fills exactly seven rows.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        mListAdapter = new WallpaperListAdapter(recyclerView, true,
                new WallpaperPreviewActivity.LoadMoreTask() {
                    @Override
                    public void onLoad() {
                        // Requests the page after the index the footer last stored in load, so
                        // after page 2 has loaded this asks for page 3, then passes the list to
                        // onComplete.
                        load(mListAdapter.getFootView().getPageIndex() + 1, new CommonResultCallback<List<Wallpaper>>() {
                            @Override
                            public void onResult(Exception e, List<Wallpaper> result) {
                                onComplete(result);
                            }
                        });
                    }
                });
        nativeAdAdapter = NativeAdAdapter.createAdapter(this, mListAdapter);
        recyclerView.setAdapter(nativeAdAdapter);
        ImageView back = findViewById(R.id.back);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) back.getLayoutParams();
        layoutParams.topMargin = getStatusBarHeight();

        mRefreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh always restarts at page 0, replacing the whole list rather than
                // appending.
                load(0, null);
            }

            @Override
            public void onLoad(int pageIndex, Object pageArg) {

            }
        });
        // Paging is driven by the adapter's footer, so the refresh layout's own load-more stays
        // off and its onLoad above is left empty.
        mRefreshLayout.setLoadMoreEnable(false);
        mListAdapter.getFootView().setOnFootViewLoadListener(new RefreshBottom.OnFootViewLoadListener() {
            @Override
            public void onLoad(int pageIndex, Object pageArg) {
                // The footer reports its stored index, and the next page is one past it.
                load(pageIndex + 1, null);
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.trash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog(v.getContext());
                alertDialog.message(getResources().getString(R.string.main_string_22))
                        .addNegativeButton(R.string.main_string_23, null)
                        .addPositiveButton(R.string.main_string_24, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clears the stored watch times, then reloads page 0, so the grid
                                // empties and the empty view shows if nothing is left.
                                WallpaperDataManager.clearWallpaperWatchTime();
                                load(0, null);
                            }
                        }).show();
            }
        });
        load(0, null);
    }

    /**
     * pageIndex 0 means replace and any higher index means append; complete, when not null,
     * receives the same list after the views are updated.
     */
    private void load(int pageIndex, CommonResultCallback<List<Wallpaper>> complete) {
        int pageSize = 21;
        WallpaperDataManager.loadWatchedWallpaper(pageIndex, pageSize, new CommonResultCallback<List<Wallpaper>>() {
            @Override
            public void onResult(Exception e, List<Wallpaper> result) {
                if (pageIndex == 0) {
                    mListAdapter.setData(result);
                } else {
                    mListAdapter.addList(result);
                }
                if (result.size() > 0) {
                    // The index only advances when the page had items, so an empty page leaves it
                    // at the last non-empty page and the next load-more asks for the same index
                    // again.
                    mListAdapter.getFootView().setPageParams(pageIndex, null);
                    mRefreshLayout.setPageParams(pageIndex, null);
                }
                // 13: no more data, 12: page loaded
                if (result.size() < pageSize) {
                    // A short page means the end: 15 items is fewer than 21, so 13 is used. A full
                    // page of exactly 21 gives 12 even if nothing follows; the next request then
                    // returns empty and yields 13.
                    mListAdapter.getFootView().finish(13);
                } else {
                    mListAdapter.getFootView().finish(12);
                }
                mRefreshLayout.finish();
                // The empty view shows only when page 0 came back with no items; later pages append.
                mEmptyView.setVisibility(pageIndex > 0 || result.size() > 0 ? View.GONE : View.VISIBLE);
                // Only the LoadMoreTask path passes a callback; refresh, footer and trash pass
                // null.
                if (null != complete) {
                    complete.onResult(null, result);
                }
            }
        });
    }

}
