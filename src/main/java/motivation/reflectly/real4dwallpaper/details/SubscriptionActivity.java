/*
 * Shows a subscription paywall: it lays out plan buttons from the standard product list, fetches
 * live price details, and starts the purchase or restore flow, with an auto-scrolling strip of
 * wallpaper previews underneath. A caller starts it through subscribe, which parks an optional
 * result callback in a static field; onDestroy reports purchase validity to that callback and
 * clears it. onCreate must run updateProducts before getPrice and before any tap on the pay
 * button, because both read mProductId, which only updateProducts and updateCurrentProductTextView
 * set. Remote config events rebuild the plans while the screen is registered on the EventBus
 * between onCreate and onDestroy.
 */
package motivation.reflectly.real4dwallpaper.details;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.bumptech.glide.Glide;

import firebase.FirebaseManager;

import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;
import motivation.reflectly.real4dwallpaper.ad.TTADSettings;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.guide.PreviewViewDialog;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.purchase.GooglePayment;
import motivation.reflectly.real4dwallpaper.purchase.ProductInfo;
import motivation.reflectly.real4dwallpaper.utils.AlertDialog;
import motivation.reflectly.real4dwallpaper.utils.AppImageLoader;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.utils.Real4dToast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubscriptionActivity extends AppBaseActivity {
    /**
     * Launch source from the intent extra; it is appended to the analytics event names and decides
     * which back view appears and whether a failed purchase shows an interstitial before closing.
     */
    String mSource;
    Wallpaper mUnlockWallpaper;
    /**
     * Preview list shared by the adapter and the item click handler; it may stay null or empty, in
     * which case the adapter shows nothing.
     */
    List<Wallpaper> mWallpapers;
    TextView mPriceTextView;
    TextView mButton;
    LinearLayout retryLayout;
    ProgressBar progressBar;
    PreviewViewDialog previewViewDialog;
    /**
     * Drives the preview auto-scroll; kept as a field so the drag listener and onDestroy can
     * cancel it.
     */
    ValueAnimator mValueAnimator;

    /**
     * Static so it survives from the launching call to the new instance; only one pending callback
     * exists, so a second subscribe before the first screen closes replaces the earlier one.
     */
    private static CommonResultCallback<Boolean> purchaseCallback;

    /**
     * Opens the paywall without an unlock target or result callback, which also clears any
     * callback left by an earlier launch.
     */
    public static void subscribe(Context context, String source) {
        subscribe(context, source, null, null);
    }

    /**
     * A null context falls back to the application instance, and NEW_TASK is added because a
     * non-activity context cannot start an activity without it. The wallpaper extra is read back
     * as a Parcelable in onCreate.
     */
    public static void subscribe(Context context, String source, Wallpaper wallpaper, CommonResultCallback<Boolean> callback) {
        purchaseCallback = callback;
        if (context == null) {
            context = Real4dApplication.current();
        }
        Intent intent = new Intent(context, SubscriptionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("source", source);
        intent.putExtra("wallpaper", wallpaper);
        context.startActivity(intent);
    }

    /**
     * Rebuilds the plan buttons when remote config changes, since the standard product list is
     * read again from BusinessPayment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoteConfigUpdate(FirebaseManager.RemoteConfigUpdateEvent event) {
        updateProducts();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        layoutToStatusBar();
        // Registration pairs with the unregister in onDestroy; without it the remote config
        // subscriber never fires.
        EventBus.getDefault().register(this);
        mSource = getIntent().getStringExtra("source");
        mUnlockWallpaper = getIntent().getParcelableExtra("wallpaper");

        // The retry view appears when a price query fails; tapping it reruns the query.
        retryLayout = findViewById(R.id.get_price_fail);
        retryLayout.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPrice(true);
            }
        });
        progressBar = findViewById(R.id.progress_bar);
        mPriceTextView = findViewById(R.id.price);
        mButton = findViewById(R.id.button);
        // Both back views are pushed below the status bar by 1.2 times its height, since the
        // layout extends under it.
        View back1 = findViewById(R.id.back);
        ((ConstraintLayout.LayoutParams) back1.getLayoutParams()).topMargin = (int) (getStatusBarHeight() * 1.2f);
        View back2 = findViewById(R.id.back_1);
        ((ConstraintLayout.LayoutParams) back2.getLayoutParams()).topMargin = (int) (getStatusBarHeight() * 1.2f);
        back1.setVisibility(View.INVISIBLE);
        back2.setVisibility(View.INVISIBLE);
        // The pay-cancel setting is in seconds, so 3 gives a 3000 ms wait before a back view
        // appears; -1 keeps both back views hidden and leaves the delay at 0.
        long delay = 0;
        if (UserData.share().getPayCancelButton() != -1) {
            delay = UserData.share().getPayCancelButton() * 1000l;
        }
        back1.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only one of the two back views is revealed: back_1 when the source is
                // set_wallpaper and the free VIP wallpaper count is below its max, back otherwise.
                if (TextUtils.equals(mSource, "set_wallpaper") && UserData.share().getFreeVipWallpaperCount() < UserData.share().getFreeVipWallpaperMaxCount()) {
                    if (UserData.share().getPayCancelButton() != -1) {
                        back2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (UserData.share().getPayCancelButton() != -1) {
                        back1.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, delay);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.back_1).setOnClickListener(v -> finish());
        findViewById(R.id.textView10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restore reports true when a purchase was recovered, and only then a dialog
                // confirms it and closes the screen on OK. A false result or an error leaves the
                // screen as it is.
                BusinessPayment.restore(SubscriptionActivity.this, new GooglePayment.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(int retryCount, Boolean aBoolean) {
                        if (aBoolean) {
                            new AlertDialog(SubscriptionActivity.this).title(R.string.subscription_text_14).message(R.string.subscription_text_16).addPositiveButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SubscriptionActivity.this.finish();
                                }
                            }).show();
                        }
                    }

                    @Override
                    public void onError(int retryCount, Exception e) {

                    }
                });
            }
        });
        findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://legal.example/privacy");
                Intent intent1 = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent1);
            }
        });
        findViewById(R.id.termsof).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://legal.example/terms");
                Intent intent1 = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent1);
            }
        });
        // Pays for whatever product is selected at tap time, so mProductId must already be set by
        // updateProducts.
        mButton.setOnClickListener(v -> {
            EventSend.event("VIP_Pay_click_"+mSource);
            BusinessPayment.pay(this, mProductId, new GooglePayment.ResultCallback<Boolean>() {
                @Override
                public void onSuccess(int retryCount, Boolean aBoolean) {
                    if (aBoolean) {
                        EventSend.event("VIP_Pay_Successed_"+mSource);
                        if (mUnlockWallpaper != null) {
                            EventSend.event("VIP_Unlock_from_" + mUnlockWallpaper.getEventResourceId());
                        }
                        finish();
                    } else {
                        // A false result counts as one failed attempt; with a try count of 3 the
                        // first two failures only toast and the third leaves the screen.
                        Real4dToast.toast("state:" + retryCount);
                        mPayFailCount++;
                        if (mPayFailCount >= UserData.share().getPayTryCount()) {
                            failNext();
                        }
                    }
                }

                @Override
                public void onError(int retryCount, Exception e) {
                    if (e!=null) {
                        Real4dToast.toast(e.getLocalizedMessage());
                    }
                    mPayFailCount++;
                    // An error also ends the screen at once whenever the reported retry count is
                    // not 1, regardless of how many attempts were made.
                    if (mPayFailCount >= UserData.share().getPayTryCount() || retryCount != 1) {
                        failNext();
                    }
                }

                // With the "first" source the screen closes only after the interstitial is
                // dismissed; any other source closes immediately.
                private void failNext() {
                    if (TextUtils.equals("first", mSource)) {
                        TTADSettings.getAd().showInterstitialAd(SubscriptionActivity.this, 2500, 0, new BaseCacheAd.OnAdCallback() {
                            @Override
                            public void onDismiss(boolean hsReward, String source) {
                                finish();
                            }

                            @Override
                            public void onShow() {

                            }
                        });
                    } else {
                        finish();
                    }
                }
            });
        });
        WallpaperAdapter adapter = new WallpaperAdapter();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        // Slowly auto-scrolls the preview list until the user starts dragging it.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Over 150000 ms each animation frame scrolls the list by one pixel, starting 2000
                // ms after the 500 ms post, so the scroll speed follows the frame rate rather than
                // the animated value.
                mValueAnimator = ValueAnimator.ofFloat(0, 1);
                mValueAnimator.setDuration(150000);
                mValueAnimator.setStartDelay(2000);
                mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                        try {
                            if (isDestroyed()) {
                                animation.cancel();
                            }
                            if (recyclerView.getLayoutManager().canScrollHorizontally()) {
                                recyclerView.scrollBy(1, 0);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                mValueAnimator.start();
                // A user drag cancels the auto-scroll for good; nothing restarts it.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            mValueAnimator.cancel();
                        }
                    }
                });
            }
        }, 500);
        // Reuses the cached main list stored as JSON, defaulting to an empty array; when that
        // yields nothing, ten recommended wallpapers from offset 0 are loaded and the adapter is
        // refreshed.
        String wallpapers = AppPreference.stringValue("main_fragment_last_data", "[]");
        mWallpapers = Wallpaper.fromJsonArr(wallpapers);
        if (mWallpapers == null || mWallpapers.isEmpty()) {
            WallpaperDataManager.loadRecommend(0, 10, new CommonResultCallback<List<Wallpaper>>() {
                @Override
                public void onResult(@Nullable Exception error, List<Wallpaper> result) {
                    mWallpapers = result;
                    adapter.notifyDataSetChanged();
                }
            });
        }
        EventSend.event("VIP_Pay_view_"+mSource);
        // Plans are laid out first so that getPrice queries the product that updateProducts
        // selected.
        updateProducts();
        getPrice(false);
    }

    /**
     * Product id and info of the selected plan; set by updateProducts and
     * updateCurrentProductTextView, read by the pay button and getPrice.
     */
    String mProductId;
    ProductInfo mProductInfo;
    /**
     * Counts failed purchase attempts for this screen instance, compared against the user's pay
     * try count.
     */
    int mPayFailCount = 0;
    /**
     * All plan views are hidden first, then shown again by one of two paths. With a single product
     * only the view matching its period is shown and selected: child 0 for week, 1 for month, 2
     * for year; a period matching none shows no plan but still updates the price text. With
     * several products child i is bound to product i, so the list must hold at least as many
     * products as there are plan views.
     */
    private void updateProducts() {
        LinearLayout plans = findViewById(R.id.plans);
        List<ProductInfo> products = BusinessPayment.getStandardProducts();
        for (int i = 0; i < plans.getChildCount(); i++) {
            View view = plans.getChildAt(i);
            view.setVisibility(View.GONE);
        }
        if (products.size() == 1) {
            ProductInfo productInfo = products.get(0);
            mProductId = productInfo.getProductId();
            if (productInfo.getPeriod().contains("week")) {
                View view = plans.getChildAt(0);
                view.setVisibility(View.VISIBLE);
                view.setSelected(true);
            } else if (productInfo.getPeriod().contains("month")) {
                View view = plans.getChildAt(1);
                view.setVisibility(View.VISIBLE);
                view.setSelected(true);
            } else if (productInfo.getPeriod().contains("year")) {
                View view = plans.getChildAt(2);
                view.setVisibility(View.VISIBLE);
                view.setSelected(true);
            }
            updateCurrentProductTextView(productInfo);
        } else {
            for (int i = 0; i < plans.getChildCount(); i++) {
                TextView view = (TextView) plans.getChildAt(i);
                view.setVisibility(View.VISIBLE);
                ProductInfo productInfo = products.get(i);
                view.setSelected(productInfo.selected);
                // The product flagged selected sets the initial price and button text; if several
                // carry the flag, the last one wins.
                if (productInfo.selected) {
                    updateCurrentProductTextView(productInfo);
                }
                int finalI = i;
                // A tap clears selection on every plan view before selecting the tapped one,
                // keeping a single selected plan.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProductInfo productInfo = products.get(finalI);
                        for (int i = 0; i < plans.getChildCount(); i++) {
                            TextView view = (TextView) plans.getChildAt(i);
                            view.setSelected(false);
                        }
                        v.setSelected(true);
                        updateCurrentProductTextView(productInfo);
                    }
                });
            }
        }
    }

    /**
     * Renders the price and button text right away from what the product already holds, then
     * renders them again when updateProductDetails runs its callback, so loaded details replace
     * the first values.
     */
    private void updateCurrentProductTextView(ProductInfo productInfo) {
        this.mProductInfo = productInfo;
        this.mProductId = productInfo.getProductId();
        String priceString = getString(R.string.subscription_text_26, mProductInfo.getOfferDesc());
        mPriceTextView.setText(priceString);
        mButton.setText(mProductInfo.getButton());
        mProductInfo.updateProductDetails(new Runnable() {
            @Override
            public void run() {
                String priceString = getString(R.string.subscription_text_26, mProductInfo.getOfferDesc());
                mPriceTextView.setText(priceString);
                mButton.setText(mProductInfo.getButton());
            }
        });
    }

    /**
     * Shows the spinner and hides the retry view while the query runs; both callbacks are posted
     * to the main looper so view changes run on the UI thread. Success re-renders the current
     * product when one is set, failure swaps the spinner for the retry view.
     */
    private void getPrice(boolean retry) {
        progressBar.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
        BusinessPayment.querySkuDetails(mProductId, new GooglePayment.ResultCallback<ProductDetails>() {
            @Override
            public void onSuccess(int retryCount, ProductDetails productDetails) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        if (mProductInfo != null) {
                            updateCurrentProductTextView(mProductInfo);
                        }
                    }
                });
            }

            @Override
            public void onError(int retryCount, Exception e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        EventSend.event("VIP_Pay_destroy_"+mSource);
        if (previewViewDialog != null) {
            previewViewDialog.release();
        }
        // Cancels the auto-scroll so it no longer scrolls the list of a destroyed screen.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
        // The callback receives the current purchase validity whether or not a purchase happened
        // on this screen, and is cleared so a later launch does not report to it again.
        if (purchaseCallback != null) {
            purchaseCallback.onResult(null, BusinessPayment.isPurchaseValid());
            purchaseCallback = null;
        }
    }

    /**
     * Does not call super, so the system back action is ignored; the screen closes through the
     * back views, the restore dialog or the purchase flow.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Binds each preview row to the thumbnail of the wallpaper at that position in mWallpapers,
     * loaded with Glide.
     */
    private class WallpaperAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new WallpaperHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subscribe_wallpaper, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            WallpaperHolder wallpaperHolder = (WallpaperHolder) holder;
            Wallpaper wallpaper = mWallpapers.get(position);
            Glide.with(holder.itemView).load(AppImageLoader.getLoadUrl(wallpaper.getThumbnail())).into(wallpaperHolder.imageView);
        }

        @Override
        public int getItemCount() {
            return mWallpapers == null ? 0 : mWallpapers.size();
        }

        class WallpaperHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public WallpaperHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView);
                // A tapped wallpaper of the preview list opens in the single-preview dialog that
                // onDestroy releases.
                itemView.setOnClickListener(v -> {
                    Wallpaper wallpaper = mWallpapers.get(getBindingAdapterPosition());
                    if (previewViewDialog != null) {
                        previewViewDialog.release();
                    }
                    previewViewDialog = new PreviewViewDialog(SubscriptionActivity.this, wallpaper);
                    previewViewDialog.update(wallpaper);
                    previewViewDialog.show();
                });
            }
        }
    }
}
