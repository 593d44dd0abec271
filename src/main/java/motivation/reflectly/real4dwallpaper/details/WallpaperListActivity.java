/*
 * Shows a three-column grid of wallpapers in one of three modes chosen by intent extras: a keyword
 * search, the collected wallpapers, or one category. Every fetch goes through load, which picks
 * the data source by mode. A shared callback then replaces or appends adapter data, advances the
 * page index on the footer and refresh layout, finishes the footer and toggles the empty label.
 * Pull-to-refresh and search typing reload page 0, while the footer and the adapter's load-more
 * task ask for the page after the footer's current index. Search mode fetches nothing at start; it
 * waits for the user to type.
 */
package motivation.reflectly.real4dwallpaper.details;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.adapter.WallpaperListAdapter;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.bean.CategoryInfo;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.view.refresh.RefreshBottom;
import motivation.reflectly.real4dwallpaper.view.refresh.RefreshLayout;

public class WallpaperListActivity extends AppBaseActivity {
    /**
     * Category id passed to the data manager in category mode; it defaults to 1 when the extra is
     * absent.
     */
    private int mCategory;
    private boolean mIsSearch;
    /**
     * In load, search is checked before collect, so if both extras are true the search source is
     * used.
     */
    private boolean mIsCollect;
    /**
     * Used only for the title lookup and defaults to -1.
     */
    private int mResourceMode;
    private EditText mSearchEdit;
    private RefreshLayout mRefreshLayout;
    private WallpaperListAdapter mAdapter;
    private TextView mEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_list);
        layoutToStatusBar();

        mCategory = getIntent().getIntExtra("category", 1);
        mIsSearch = getIntent().getBooleanExtra("isSearch", false);
        mIsCollect = getIntent().getBooleanExtra("isCollect", false);
        mResourceMode = getIntent().getIntExtra("resourceMode", -1);

        TextView title = (TextView) findViewById(R.id.title);
        mSearchEdit = (EditText) findViewById(R.id.search);
        mEmpty = (TextView) findViewById(R.id.empty);

        // The title and the search box are mutually exclusive, switched by the search flag.
        title.setVisibility(mIsSearch ? View.GONE : View.VISIBLE);
        mSearchEdit.setVisibility(mIsSearch ? View.VISIBLE : View.GONE);

        title.setText(CategoryInfo.getCategoryName(this, mResourceMode, mCategory));
        // The collected title overrides the category name set just above.
        if (mIsCollect) {
            title.setText(R.string.main_string_32);
        }

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) ((ImageView) findViewById(
                R.id.back)).getLayoutParams();
        // The layout extends under the status bar, so the back button's top margin is pushed down
        // by the status bar height.
        layoutParams.topMargin = getStatusBarHeight();

        mSearchEdit.addTextChangedListener(new TextWatcher() {
            // Holds the pending delayed search so the next keystroke can cancel it before it runs.
            Runnable mSearchRunnable;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Debounce: only search once typing has paused for a second
                if (mSearchRunnable != null) {
                    mHandler.removeCallbacks(mSearchRunnable);
                }
                mSearchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Empty text still reloads page 0, but no analytics event is sent.
                        if (!TextUtils.isEmpty(s.toString())) {
                            HashMap<String, String> ext = new HashMap<>();
                            ext.put("keywords", s.toString());
                            EventSend.event("wallpaper_search", ext);
                        }
                        // Load reads the search box text when it runs, not the captured s, so the
                        // query is whatever was typed when the one-second delay ran out.
                        load(0, null);
                    }
                };
                mHandler.postDelayed(mSearchRunnable, 1000);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mAdapter = new WallpaperListAdapter(recyclerView, true,
                new WallpaperPreviewActivity.LoadMoreTask() {
                    @Override
                    public void onLoad() {
                        // The next page comes from the footer's index: if the footer is at page 2,
                        // page 3 is requested.
                        WallpaperListActivity.this.load(mAdapter.getFootView().getPageIndex() + 1,
                                new CommonResultCallback<List<Wallpaper>>() {
                                    @Override
                                    public void onResult(Exception e, List<Wallpaper> result) {
                                        onComplete(result);
                                        // Brings the last item into view after the new page has
                                        // been appended.
                                        recyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                                    }
                                });
                    }
                });
        recyclerView.setAdapter(mAdapter);

        mRefreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load(0, null);
            }

            @Override
            public void onLoad(int pageIndex, Object pageArg) {

            }
        });

        mAdapter.getFootView().setOnFootViewLoadListener(new RefreshBottom.OnFootViewLoadListener() {
            @Override
            public void onLoad(int pageIndex, Object pageArg) {
                load(pageIndex + 1, null);
            }
        });
        mRefreshLayout.setLoadMoreEnable(false);
        if (!mIsSearch) {
            load(0, null);
        } else {
            mSearchEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSearchEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mSearchEdit, 0);
                }
            }, 500);
        }

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A pageIndex of 0 replaces the list and any higher index appends to it. After the UI has been
     * updated, complete, if given, receives the raw page with a null exception.
     */
    private void load(int pageIndex, final CommonResultCallback<List<Wallpaper>> complete) {
        CommonResultCallback<List<Wallpaper>> listener = new CommonResultCallback<List<Wallpaper>>() {
            @Override
            public void onResult(Exception e, final List<Wallpaper> result) {
                if (pageIndex == 0) {
                    mAdapter.setData(result);
                } else {
                    mAdapter.addList(result);
                }

                // The index only moves forward when items came back. If the footer is at 2 and
                // page 3 is empty, it stays at 2, so the next load-more asks for page 3 again.
                if (result.size() > 0) {
                    // A non-empty result is required even when e is set, because result.size() is
                    // called on it unconditionally.
                    mAdapter.getFootView().setPageParams(pageIndex, null);
                    mRefreshLayout.setPageParams(pageIndex, null);
                }

                // 21 matches the page size requested below. With 21 items the footer finishes with
                // 12; with 20 or fewer, it finishes with 13.
                if (result.size() < 21) {
                    mAdapter.getFootView().finish(13);
                } else {
                    mAdapter.getFootView().finish(12);
                }
                mRefreshLayout.finish();
                // Checks all data held by the adapter, not just this page, so an empty later page
                // does not show the empty label.
                if (mAdapter.getData() == null || mAdapter.getData().isEmpty()) {
                    mEmpty.setVisibility(View.VISIBLE);
                } else {
                    mEmpty.setVisibility(View.INVISIBLE);
                }

                if (complete != null) {
                    complete.onResult(null, result);
                }
            }
        };

        // The query is the live text of the search box, fetched 21 per page.
        if (mIsSearch) {
            WallpaperDataManager.searchWallpaper(mSearchEdit.getText()
                    .toString(), pageIndex, 21, listener);
        } else if (mIsCollect) {
            // Collected wallpapers come back in one call, so only page 0 queries. Later pages hand
            // the complete callback an empty list directly, leaving the adapter and footer
            // untouched. With no callback, the footer is finished as a short page.
            if (pageIndex == 0) {
                // This list goes through the same listener. If 21 or more are collected, the
                // footer finishes with 12, so a later load-more requests page 1 and takes one of
                // the two branches below.
                WallpaperDataManager.loadCollectedWallpapers(listener);
            } else if (complete != null) {
                complete.onResult(null, new ArrayList<Wallpaper>());
            } else {
                mAdapter.getFootView().finish(13);
            }
        } else {
            // Category pages are fetched 21 at a time, matching the short-page check in the
            // listener.
            WallpaperDataManager.loadWallpaperWithCategory(mCategory, pageIndex, 21, listener);
        }
    }
}
