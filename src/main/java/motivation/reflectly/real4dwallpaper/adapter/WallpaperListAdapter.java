/*
 * Shows wallpapers in a grid on top of BaseAdapter, with a footer that appears once there are at
 * least 10 items. Rows are either thumbnails or in-feed ad rows, and an item is an ad row when it
 * is a WallpaperFeedAd. Clicking a thumbnail opens WallpaperPreviewActivity.previewList with the
 * whole list, the clicked position and the load-more task, while clicks on ad items are ignored.
 * Each ad row has a close button that removes its item from the list.
 */
package motivation.reflectly.real4dwallpaper.adapter;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.admob.AdmobNativeAdView;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.bean.WallpaperFeedAd;
import motivation.reflectly.real4dwallpaper.details.WallpaperPreviewActivity;
import motivation.reflectly.real4dwallpaper.utils.AppImageLoader;

public class WallpaperListAdapter extends BaseAdapter<Wallpaper> {

    /**
     * Ad view type. It differs from the default type 0 and the footer type 10000.
     */
    protected static final int ITEM_AD = 1;
    private boolean mLoadAd = true;
    /**
     * Handed to the preview screen so it can load further pages.
     */
    private WallpaperPreviewActivity.LoadMoreTask loadMoreTask;

    public WallpaperListAdapter(RecyclerView recyclerView, boolean mLoadAd,
        WallpaperPreviewActivity.LoadMoreTask loadMoreTask) {
        super(recyclerView);
        this.mLoadAd = true;
        this.loadMoreTask = loadMoreTask;
        // Every row click is routed to invokeItemClick.
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseAdapter adapter, int position) {
                invokeItemClick(position);
            }
        });
    }

    public void invokeItemClick(int position) {
        // The position check ignores the footer and any row beyond mData.
        if (mData != null && position < mData.size()) {
            if (mData.get(position) instanceof WallpaperFeedAd) {
                return;
            }
            Wallpaper wallpaper = mData.get(position);
            String.format(
                    "insert into wp_wallpaper(resourceId,resourceMode,downloadUrl,thumbnail,name,isVip,unlock_token,category,keywords,hot,update_date,extra) values('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                    wallpaper.getResourceId(), wallpaper.getResourceMode() + "", wallpaper.getDownloadUrl() + "",
                    wallpaper.getThumbnail() + "", wallpaper.getName() + "", wallpaper.getIsVip() + "",
                    wallpaper.getDiamondCount() + "", wallpaper.getCategoryId() + "",
                    wallpaper.getKeywords() + "", wallpaper.getHot() + "", System.currentTimeMillis() + "",
                    wallpaper.getExtra() + "");

            // The cast holds because mData is only ever assigned new ArrayList instances in these
            // adapters.
            WallpaperPreviewActivity.previewList((ArrayList<Wallpaper>) mData, position, loadMoreTask);
        }
    }

    @Override
    protected void initGirdLayout() {
        super.initGirdLayout();
        if (mRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (mData != null && adapter != null && mShowLoadMoreItem && mData.size() >= showLoadMoreMinItemCount() && position == adapter.getItemCount() - 1) {
                        return layoutManager.getSpanCount();
                    }
                    switch (getItemViewType(position)) {
                        case ITEM_AD:
                            break;
                    }
                    return 1;
                }
            });
        }
    }

    @Override
    public BaseHolder onCreateHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_AD) {
            return new AdHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_ad, null, false));
        } else {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallpaper, null, false));
        }
    }

    @Override
    public int getItemType(int position) {
        // Positions past mData, such as the footer, fall back to the default type 0.
        if (position < mData.size() && mData.get(position) instanceof WallpaperFeedAd) {
            return ITEM_AD;
        }
        return super.getItemType(position);
    }

    @Override
    public List<Wallpaper> setData(List<Wallpaper> data) {
        return super.setData(data);
    }

    @Override
    public void addData(List<Wallpaper> data) {
        addList(data);
    }

    public void addList(List<Wallpaper> data) {
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mData.addAll(data);
        notifyItemRangeInserted(mData.size() - data.size(), data.size());
    }

    @Override
    public int showLoadMoreMinItemCount() {
        return 10;
    }

    public class Holder extends BaseHolder {

        ImageView mImageView;
        TextView mName;

        public Holder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.imageView);
            mName = (TextView) itemView.findViewById(R.id.name);
        }

        @Override
        protected void refresh(int position) {
            Wallpaper wallpaper = mData.get(position);
            Object object;
            // Items with a specialId load their thumbnail through a GlideUrl with fixed request
            // headers. All other items use the URL from AppImageLoader.getLoadUrl.
            if (!TextUtils.isEmpty(wallpaper.getSpecialId())) {
                GlideUrl glideUrl = new GlideUrl(wallpaper.getThumbnail(), new LazyHeaders.Builder().addHeader("Accept",
                        "image/*;q=0.8").addHeader("Accept-Encoding", "gzip, deflate").addHeader("Accept-Language",
                        "zh-cn").addHeader("Connection", "close").addHeader("Host",
                        "wallpapers.claritywallpaper.com").addHeader("User-Agent",
                        "Clarity/2 CFNetwork/1240.0.4 Darwin/20.5.0").build());
                object = glideUrl;
            } else {
                object = AppImageLoader.getLoadUrl(wallpaper.getThumbnail());
            }
            // Decodes at a quarter of the screen width with a 9:16 aspect. For example, a width of
            // 1080 gives 270 by 480.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels / 4;
            CenterCrop centerCrop = new CenterCrop();
            Glide.with(itemView).load(object).centerCrop()
                 .override(width, (int) (width / (9f / 16))).placeholder(R.drawable.image_loading_default)
                 .transition(DrawableTransitionOptions.withCrossFade()).optionalTransform(centerCrop)
                 .into(mImageView);
            mName.setText(wallpaper.getName());
            // The name is set but kept hidden.
            mName.setVisibility(View.GONE);
            ImageView imageView = itemView.findViewById(R.id.type_image);
            int iconId = wallpaper.getResourceModeIcon();
            // With an icon id of 0 the view becomes INVISIBLE but keeps its space, and
            // setImageResource(0) clears any old icon.
            if (iconId != 0) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
            imageView.setImageResource(iconId);
        }
    }

    public class AdHolder extends BaseHolder {

        AdmobNativeAdView mAdLayout;

        public AdHolder(View itemView) {
            super(itemView);
            mAdLayout = (AdmobNativeAdView) itemView.findViewById(R.id.ad_layout);
            // The close button starts out hidden, but its click listener is still attached.
            itemView.findViewById(R.id.close_ad).setVisibility(View.INVISIBLE);
            itemView.findViewById(R.id.close_ad).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Takes the position at click time rather than the bind-time mPosition, so
                        // earlier removals are accounted for. NO_POSITION means the row is not
                        // currently bound to a position.
                        int currentPosition = getBindingAdapterPosition();
                        if (currentPosition == RecyclerView.NO_POSITION) {
                            return;
                        }
                        Wallpaper wallpaper = mData.remove(currentPosition);
                        notifyItemRemoved(currentPosition);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        protected void refresh(int position) {
            WallpaperFeedAd ad = (WallpaperFeedAd) mData.get(position);
            // The row position is stored as a tag on the ad view before loadAdmobFeed fills that
            // view.
            mAdLayout.setTag(position);
            ad.loadAdmobFeed(mAdLayout);
        }
    }

}
