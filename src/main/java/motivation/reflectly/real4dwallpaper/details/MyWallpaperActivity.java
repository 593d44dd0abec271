/*
 * Shows the user's unlocked wallpapers in a three-column grid, wrapped by a native ad adapter, and
 * lets the user select and delete them. load pulls the full unlocked list from
 * WallpaperDataManager and cuts it into pages of 21 for the footer and the refresh layout. The
 * mDeleteStatus flag is set by the trash button and cleared by onBackPressed. While it is set, a
 * tap toggles an entry in mSelectedMap; otherwise a tap opens the preview. ItemHolder reads both
 * to draw check marks. Deletion copies the selection, removes the files and updates the flags on a
 * worker thread, then posts back to leave delete mode and reload page 0.
 */
package motivation.reflectly.real4dwallpaper.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.admob.AdmobNativeAdView;
import motivation.reflectly.real4dwallpaper.ad.max.MaxANativeAdView;
import motivation.reflectly.real4dwallpaper.adapter.BaseAdapter;
import motivation.reflectly.real4dwallpaper.adapter.NativeAdAdapter;
import motivation.reflectly.real4dwallpaper.adapter.WallpaperListAdapter;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.utils.AlertDialog;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.FileUtil;
import motivation.reflectly.real4dwallpaper.view.refresh.RefreshBottom;
import motivation.reflectly.real4dwallpaper.view.refresh.RefreshLayout;

public class MyWallpaperActivity extends AppBaseActivity {
    RecyclerView mRecyclerView;
    /**
     * This is the adapter set on the grid; it wraps mListAdapter, which still owns the data and
     * the click handling.
     */
    RecyclerView.Adapter nativeAdAdapter;
    ListAdapter mListAdapter;
    RefreshLayout mRefreshLayout;
    View mTrashButton;
    View mCancelButton;
    Button mDeleteButton;
    /**
     * True while delete mode is on. The item click handler, ItemHolder.refresh and onBackPressed
     * all branch on it.
     */
    boolean mDeleteStatus;
    /**
     * Selection keyed by resource id, so one wallpaper can't be held twice and a second tap
     * removes it. Only main-thread code touches it; the delete thread works on a copy.
     */
    HashMap<String, Wallpaper> mSelectedMap = new HashMap<>();
    View mEmptyView;

    @Override
    protected void onDestroy() {
        // Walks the views returned by FileUtil.getAllViews for the grid and calls onDestroy on
        // each Admob or Max native ad view before the activity itself is torn down.
        if (mRecyclerView != null) {
            List<View> views = FileUtil.getAllViews(mRecyclerView);
            for (View view :
                    views) {
                if(view instanceof AdmobNativeAdView) {
                    AdmobNativeAdView adView = (AdmobNativeAdView) view;
                    adView.onDestroy();
                }
                if (view instanceof MaxANativeAdView) {
                    MaxANativeAdView adView = (MaxANativeAdView) view;
                    adView.onDestroy();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallpaper_list);
        layoutToStatusBar();
        mEmptyView = findViewById(R.id.empty);


        mRefreshLayout = findViewById(R.id.refresh_layout);
        mRecyclerView = findViewById(R.id.recyclerView);
        // Three columns, so a full page of 21 fills exactly seven rows.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mListAdapter = new ListAdapter(mRecyclerView);
        nativeAdAdapter = NativeAdAdapter.createAdapter(this, mListAdapter);
        mRecyclerView.setAdapter(nativeAdAdapter);

        ImageView mBackView = findViewById(R.id.back);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mBackView.getLayoutParams();
        // Moves the back button down by the status bar height so it sits below the status bar.
        lp.topMargin = getStatusBarHeight();

        mListAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseAdapter adapter, int position) {
                // The position indexes mListAdapter's own data list, not the ad-wrapped positions.
                Wallpaper wallpaper = mListAdapter.getData().get(position);
                if (mDeleteStatus) {
                    if (mSelectedMap.containsKey(wallpaper.getResourceId())) {
                        mSelectedMap.remove(wallpaper.getResourceId());
                    } else {
                        mSelectedMap.put(wallpaper.getResourceId(), wallpaper);
                    }
                    // The delete button is visible only while at least one wallpaper is selected.
                    if (mSelectedMap.size() > 0) {
                        mDeleteButton.setVisibility(View.VISIBLE);
                    } else {
                        mDeleteButton.setVisibility(View.GONE);
                    }
                    // Rebinds just the tapped cell so its check image picks up the new selection
                    // state.
                    mListAdapter.notifyItemChanged(position);
                } else {
                    // Outside delete mode, opens the preview with the whole loaded list and the
                    // tapped index.
                    WallpaperPreviewActivity.previewList((ArrayList) mListAdapter.getData(), position, null);
                }
            }
        });

        mRefreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads page 0, which replaces the list.
                load(0);
            }

            @Override
            public void onLoad(int pageIndex, Object pageArg) {

            }
        });
        // Paging is driven by the list footer instead, since this onLoad does nothing.
        mRefreshLayout.setLoadMoreEnable(false);
        mListAdapter.getFootView().setOnFootViewLoadListener(new RefreshBottom.OnFootViewLoadListener() {
            @Override
            public void onLoad(int pageIndex, Object pageArg) {
                // The footer passes the last page it was given, so the next request is one higher.
                // For example, after page 0 it asks for page 1, items 21 to 41.
                load(pageIndex + 1);
            }
        });
        mTrashButton = findViewById(R.id.trash);
        mCancelButton = findViewById(R.id.cancel_button);
        mDeleteButton = findViewById(R.id.delete_button);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog(MyWallpaperActivity.this);
                // The title is formatted with the selection count; for example, three selected
                // wallpapers format the string with 3.
                dialog.title(MyWallpaperActivity.this.getString(R.string.my_wallpaper_6, mSelectedMap.size())).message(R.string.my_wallpaper_5)
                        .addPositiveButton(getString(R.string.my_wallpaper_5), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Copying the selection lets the worker thread iterate without the
                                // main thread changing the map mid-loop.
                                final HashMap<String,Wallpaper> map = new HashMap(mSelectedMap);
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        List<Wallpaper> list = new ArrayList<>();
                                        for (String name :
                                                map.keySet()) {
                                            Wallpaper wallpaper = map.get(name);
                                            // Clears the unlock and like flags on each wallpaper,
                                            // then deletes its base directory from storage.
                                            wallpaper.setUnlocked(false);
                                            wallpaper.setLike(false);
                                            list.add(wallpaper);
                                            String path = wallpaper.getBaseDir();
                                            FileUtil.deleteFile(new File(path));
                                        }
                                        // One batched status update after every selected
                                        // wallpaper's files are gone.
                                        WallpaperDataManager.updateWallpaperUnlockStatus(list);
                                        // UI work goes back through mHandler. onBackPressed leaves
                                        // delete mode here; it is called only while delete mode
                                        // is still on, so the activity stays open.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSelectedMap.clear();
                                                if (mDeleteStatus) {
                                                    onBackPressed();
                                                }
                                                // Reloading page 0 drops the deleted wallpapers from
                                                // the grid.
                                                load(0);
                                            }
                                        });

                                    }
                                };
                                thread.start();

                            }
                        }).addNegativeButton(getString(R.string.my_wallpaper_4), null).show();
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTrashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering delete mode rebinds every cell so each shows its check image.
                if (mDeleteStatus == false) {
                    mDeleteStatus = true;
                    mListAdapter.notifyDataSetChanged();
                }
                mTrashButton.setVisibility(View.GONE);
                mCancelButton.setVisibility(View.VISIBLE);
            }
        });
        load(0);
    }

    @Override
    public void onBackPressed() {
        // In delete mode, back leaves delete mode instead of closing the activity: it clears the
        // selection, restores the trash button, and hides cancel and delete. The cancel button and
        // the post-delete runnable both rely on this.
        if (mDeleteStatus) {
            mDeleteStatus = false;
            mSelectedMap.clear();
            mTrashButton.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.GONE);
            mListAdapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The loader returns every unlocked wallpaper; page pageIndex is its slice of 21. Page 0
     * replaces the list and later pages are appended.
     */
    private void load(int pageIndex) {
        WallpaperDataManager.loadUnlockedWallpapers(new CommonResultCallback<List<Wallpaper>>() {
            @Override
            public void onResult(Exception e, List<Wallpaper> all) {
                // Both bounds are clamped to the list size. With 50 items, page 2 gives indexes 42
                // to 50, which is 8 items; a page past the end gives an empty list.
                List<Wallpaper> result = all.subList(Math.min(all.size(), pageIndex * 21), Math.min(all.size(), pageIndex * 21 + 21));
                if (pageIndex == 0) {
                    mListAdapter.setData(result);
                } else {
                    mListAdapter.addList(result);
                }
                // Page params move forward only when the page had items, so after an empty page
                // the footer keeps the previous index and the next load asks for the same page
                // again.
                if (result.size() > 0) {
                    mListAdapter.getFootView().setPageParams(pageIndex, null);
                    mRefreshLayout.setPageParams(pageIndex, null);
                }
                // A page of fewer than 21 (for example 20) finishes the footer with 13; a full page
                // finishes it with 12.
                if (result.size() < 21) {
                    mListAdapter.getFootView().finish(13);
                } else {
                    mListAdapter.getFootView().finish(12);
                }
                // The refresh indicator is finished whatever the page size.
                mRefreshLayout.finish();
                // The empty view shows only when page 0 came back with no items; later pages append.
                mEmptyView.setVisibility(pageIndex > 0 || result.size() > 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * WallpaperListAdapter subclass whose cells add a check image that reflects delete mode and
     * the current selection.
     */
    class ListAdapter extends WallpaperListAdapter {
        public ListAdapter(RecyclerView recyclerView) {
            super(recyclerView,false, null);
        }

        @Override
        public BaseAdapter.BaseHolder onCreateHolder(ViewGroup parent, int type) {
            // Type 1 is left to the parent adapter; every other type gets the item_wallpaper
            // layout, which has the check image.
            if (type != 1) {
                return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallpaper, parent, false));
            } else {
                return super.onCreateHolder(parent, type);
            }
        }

        class ItemHolder extends WallpaperListAdapter.Holder {
            ImageView mCheckImage;

            public ItemHolder(View itemView) {
                super(itemView);
                mCheckImage = itemView.findViewById(R.id.check_image);
            }

            @Override
            protected void refresh(int position) {
                // The parent binds the wallpaper itself first; this only adds the check overlay.
                super.refresh(position);
                Wallpaper wallpaper = ListAdapter.this.getData().get(position);
                if (mDeleteStatus) {
                    mCheckImage.setVisibility(View.VISIBLE);
                } else {
                    mCheckImage.setVisibility(View.GONE);
                }
                // The selected state comes from the map, so a cell selected before scrolling is
                // marked again when it is rebound.
                if (mSelectedMap.containsKey(wallpaper.getResourceId())) {
                    mCheckImage.setSelected(true);
                } else {
                    mCheckImage.setSelected(false);
                }
            }
        }
    }
}
