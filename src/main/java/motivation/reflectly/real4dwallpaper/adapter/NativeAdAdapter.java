/*
 * Wraps an existing RecyclerView adapter in AppLovin MAX's MaxRecyclerAdapter, which inserts
 * native ad rows among the wrapped adapter's rows according to the placer settings. Ad row holders
 * come from the library, with a loading placeholder image added to them. Each bind hides that
 * placeholder once the ad container holds a child without the placeholder id, meaning a real ad
 * view. Non-ad rows are created directly by the wrapped adapter. The remaining overrides only
 * delegate to the superclass.
 */
package motivation.reflectly.real4dwallpaper.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.nativeAds.adPlacer.MaxAdPlacerSettings;
import com.applovin.mediation.nativeAds.adPlacer.MaxRecyclerAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.utils.RoundedCornersTransform;

public class NativeAdAdapter extends MaxRecyclerAdapter {

    /**
     * The wrapped adapter, used to create holders for non-ad view types.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Stored before the superclass attach handling runs.
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    public NativeAdAdapter(MaxAdPlacerSettings settings, RecyclerView.Adapter originalAdapter, Activity activity) {
        super(settings, originalAdapter, activity);
        adapter = originalAdapter;
    }

    /**
     * Returns the given adapter unchanged. No wrapping happens here, and activity is not used.
     */
    public static RecyclerView.Adapter createAdapter(Activity activity, RecyclerView.Adapter adapter) {
        return adapter;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == -42) {// ad cell view type
            // The library builds the ad holder first. The placeholder layout is inflated without a
            // parent and then added to the holder's view when that view is a ViewGroup.
            RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
            View place = viewHolder.itemView;
            if (place instanceof ViewGroup) {
                View view =
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_ad_placeholder, null, false);
                ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                ((ViewGroup) place).addView(view);
                // Shows the default loading drawable, center-cropped with rounded corners, until
                // an ad arrives.
                Glide.with(parent).load(R.drawable.image_loading_default).apply(new RequestOptions().transform(
                        new CenterCrop(), new RoundedCornersTransform(6.0F))).into(imageView);
            }
            return viewHolder;
        } else {
            return adapter.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Runs after the superclass bind so the container already reflects the ad state. A
        // container child whose subtree has no place_holder id counts as an ad view. For example,
        // a container holding only the placeholder layout leaves it visible, while a container
        // holding the placeholder plus an ad view hides it.
        super.onBindViewHolder(holder, position);
        if (holder instanceof MaxAdRecyclerViewHolder){
            ViewGroup viewGroup = ((MaxAdRecyclerViewHolder)holder).getContainerView();
            View phView = holder.itemView.findViewById(R.id.place_holder);
            if (phView != null) {
                boolean hasAdView = false;
                if (viewGroup != null) {
                    for (int i = 0; i < viewGroup.getChildCount(); i++) {
                        if (viewGroup.getChildAt(i).findViewById(R.id.place_holder) == null) {
                            hasAdView = true;
                            break;
                        }
                    }
                }
                if (hasAdView){
                    // INVISIBLE keeps the placeholder's space, so the row does not resize.
                    phView.setVisibility(View.INVISIBLE);
                } else {
                    phView.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void onAdLoaded(int position) {
        super.onAdLoaded(position);
    }

    @Override
    public void onAdRemoved(int position) {
        super.onAdRemoved(position);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        super.onAdClicked(ad);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        super.onAdRevenuePaid(ad);
    }
}
