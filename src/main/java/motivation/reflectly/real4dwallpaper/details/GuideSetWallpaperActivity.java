/*
 * A guide screen that shows wallpapers as a horizontal thumbnail strip above a full preview and
 * lets the user apply the selected one. The list comes from the static temp field, which preview()
 * fills before starting the activity; if that list is null or empty, WallpaperFragment.preloadHome
 * supplies it instead, and setDefault then selects the first entry. setCurrentWallpaper is the
 * single path for selection: it updates mWallpaper, the preview and the loading view, downloads
 * the file if needed, and starts the GuideHand hint once the file is ready. The set button opens
 * the wallpaper preview, marks the guide as done and makes the activity finish when it next pauses
 * or resumes.
 */
package motivation.reflectly.real4dwallpaper.details;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import lib.common.media.SelectAppsDialog;
import lib.common.media.colorpick.ColorPickerDialog;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.bean.WallpaperFeedAd;
import motivation.reflectly.real4dwallpaper.http.DownloadListener;
import motivation.reflectly.real4dwallpaper.services.WallpaperManager;
import motivation.reflectly.real4dwallpaper.utils.AppImageLoader;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.utils.Real4dToast;
import motivation.reflectly.real4dwallpaper.utils.RoundedCornersTransform;
import motivation.reflectly.real4dwallpaper.view.Loading;
import motivation.reflectly.real4dwallpaper.view.SinglePreviewView;

public class GuideSetWallpaperActivity extends AppBaseActivity {

    /**
     * Hand-off slot written by preview() and read in onCreate. Being static, it keeps the list
     * until a later preview() call overwrites it.
     */
    private static List<Wallpaper> temp;
    private RecyclerView mRecyclerView;
    private List<Wallpaper> mWallpapers = new ArrayList<>();
    private ThumbnailAdapter mAdapter;
    /**
     * Currently selected wallpaper. It stays null until the first setCurrentWallpaper call, which
     * is what limits setDefault to a single automatic pick.
     */
    private Wallpaper mWallpaper;
    private SinglePreviewView mPreviewView;
    private GuideHand guideHand;

    public static void preview(Context context, List<Wallpaper> wallpapers) {
        temp = wallpapers;
        Intent intent = new Intent(context, GuideSetWallpaperActivity.class);
        // NEW_TASK lets callers start this screen from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_set_wallpaper);
        layoutToStatusBar();
        mWallpapers = temp;

        FrameLayout topLayout = findViewById(R.id.topLayout);
        ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) topLayout.getLayoutParams();
        // Offsets the top bar by the status bar height so it sits below the status bar.
        layoutParams1.topMargin = getStatusBarHeight();

        ImageView typeImage = findViewById(R.id.type_image);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) typeImage.getLayoutParams();
        // The type image gets the status bar height plus 10 dp; for example, a 72 px status bar at
        // density 3 gives 72 + 30 = 102 px.
        params.topMargin = (int) (getStatusBarHeight() + Resources.getSystem().getDisplayMetrics().density * 10);
        typeImage.setLayoutParams(params);

        mPreviewView = findViewById(R.id.previewView);
        // Records this activity, held weakly, as the currentActivity of both dialog classes.
        SelectAppsDialog.currentActivity = new WeakReference(this);
        ColorPickerDialog.currentActivity = new WeakReference(this);
        // Hides the controls of the shared preview layout that this guide does not use, leaving
        // the back and set buttons.
        findViewById(R.id.unlock_icon).setVisibility(View.GONE);
        findViewById(R.id.unlock_text).setVisibility(View.GONE);
        findViewById(R.id.adjust).setVisibility(View.GONE);
        findViewById(R.id.collect).setVisibility(View.GONE);
        findViewById(R.id.download_button).setVisibility(View.GONE);
        findViewById(R.id.guide_scroll).setVisibility(View.GONE);
        View setWallpaper = findViewById(R.id.textView13);
        // 40 dp of horizontal padding widens the set button; at density 2.5 that is 100 px per
        // side.
        int padding = (int) (Resources.getSystem().getDisplayMetrics().density * 40);
        setWallpaper.setPadding(padding, 0, padding, 0);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While nothing is selected yet (for example, the list is still loading), a click
                // skips the preview but still marks the guide as done.
                if (mWallpaper != null) {
                    WallpaperManager.startPreview(mWallpaper);
                }
                // isSet makes onPause and onResume finish the activity, so leaving for the preview
                // closes the guide.
                isSet = true;
                UserData.share().setGuidedSetWallpaper(true);
            }
        });

        mRecyclerView = findViewById(R.id.recyclerView);
        mAdapter = new ThumbnailAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
                    int lastItem = layoutManager.findLastVisibleItemPosition();
                    int index = firstItemPosition + (lastItem - firstItemPosition) / 2;
                    mRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (index < 0 || index >= mWallpapers.size()) {
                                return;
                            }
                            Wallpaper wallpaper = mWallpapers.get(index);
                        }
                    }, 200);
                }
            }
        });

        guideHand = findViewById(R.id.guide_hand);
        // The hint starts hidden with its flag cleared and appears only once a selected
        // wallpaper's file is ready.
        guideHand.stopAnimator();
        if (mWallpapers == null || mWallpapers.isEmpty()) {
            // No list was handed over, so the home list is loaded. If the result is null or empty,
            // getItemCount gives 0 and setDefault returns without selecting anything.
            WallpaperFragment.preloadHome(new CommonResultCallback<List<Wallpaper>>() {
                @Override
                public void onResult(Exception e, List<Wallpaper> wallpapers) {
                    mWallpapers = wallpapers;
                    mAdapter.notifyDataSetChanged();
                    setDefault();
                }
            });
        } else {
            setDefault();
        }
    }

    @Override
    protected void onDestroy() {
        if (mPreviewView != null) {
            mPreviewView.release();
        }
        // Any route that destroys the screen, including the back button, marks the guide as seen.
        UserData.share().setGuidedSetWallpaper(true);
        super.onDestroy();
    }

    private boolean isSet;

    @Override
    protected void onPause() {
        super.onPause();
        // Once the set button has been pressed, opening the preview pauses this activity, which
        // then finishes.
        if (isSet) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume with isSet true also closes the guide, 600 ms later.
        if (isSet) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 600);
        }
    }

    private void setDefault() {
        // Only the first selection is automatic; if the user or an earlier call has already picked
        // a wallpaper, this does nothing.
        if (mWallpaper != null) {
            return;
        }
        if (mWallpapers == null || mWallpapers.isEmpty()) {
            return;
        }
        // Item 0 is selected 200 ms later on the RecyclerView's queue. A full rebind follows so
        // the selection marker appears on that thumbnail.
        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Wallpaper wallpaper = mWallpapers.get(0);
                setCurrentWallpaper(wallpaper);
                mAdapter.notifyDataSetChanged();
            }
        }, 200);
    }

    private void setCurrentWallpaper(@NonNull Wallpaper wallpaper) {
        // Guards against calls that arrive after the activity is destroyed, such as the delayed
        // setDefault post or a late click.
        if (isDestroyed()) {
            return;
        }
        mWallpaper = wallpaper;
        Loading loading = findViewById(R.id.loading);
        ViewGroup retryDownloadLayout = findViewById(R.id.download_fail);
        retryDownloadLayout.setVisibility(View.GONE);
        // The loading view's tag holds the latest requested wallpaper. Each listener below
        // compares its own wallpaper with the tag and ignores events once the user has moved to
        // another one.
        loading.setTag(wallpaper);
        EventSend.event(wallpaper.getEventType() + "_Wallpaper_View", wallpaper.getName());
        EventSend.event("Wallpaper_View");
        mPreviewView.setWallpaper(wallpaper);
        // An already downloaded file needs no progress display, so the hint starts at once.
        if (wallpaper.isDownloaded()) {
            loading.stop();
            guideHand.startAnimator();
        } else {
            // Progress is reset to 0 so the previous wallpaper's percentage is not shown before
            // the first event arrives.
            loading.setCurrent(0);
            DownloadListener downloadListener = new DownloadListener() {
                @Override
                public void onStart() {
                    if (wallpaper == loading.getTag()) {
                        loading.start();
                    }
                }

                @Override
                public void onProgress(int progress) {
                    if (wallpaper == loading.getTag()) {
                        loading.start();
                        loading.setCurrent(progress);
                    }
                }

                @Override
                public void onFinish(String path) {
                    if (isDestroyed()) {
                        return;
                    }
                    if (wallpaper == loading.getTag()) {
                        loading.stop();

                        // The tag match alone only proves the loading view is still this
                        // wallpaper's. mWallpaper must also match before the hint starts and the
                        // preview reloads with the finished file.
                        if (mWallpaper == wallpaper) {
                            if (!isDestroyed()) {
                                guideHand.startAnimator();
                                mPreviewView.setWallpaper(wallpaper);
                            }
                        }
                        retryDownloadLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(String msg) {
                    // The message and the retry layout are shown only when the failure belongs to
                    // the wallpaper currently on screen.
                    if (wallpaper == loading.getTag()) {
                        loading.stop();
                        Real4dToast.toast(msg);
                        retryDownloadLayout.setVisibility(View.VISIBLE);
                    }
                }
            };

            // A download already in progress is not started again; this listener is attached to it
            // instead, and the spinner starts right away.
            if (!wallpaper.isDownloading) {
                wallpaper.download(downloadListener);
            } else {
                loading.start();
                wallpaper.setDownloadListener(downloadListener);
            }
        }
    }

    /**
     * Adapter over mWallpapers with two view types: 1 for WallpaperFeedAd entries, which get an
     * empty ad holder, and 0 for ordinary thumbnails.
     */
    class ThumbnailAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new AdHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_preview_thumbnail_ad, parent, false));
            }
            return new ThumbnailHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_preview_thumbnail, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Ad holders bind nothing; only thumbnails load an image and show the selection
            // marker.
            if (holder instanceof ThumbnailHolder) {
                ThumbnailHolder holderThumbnail = (ThumbnailHolder) holder;
                Wallpaper wallpaper = mWallpapers.get(position);
                // The marker compares by identity with mWallpaper, so only that same object shows
                // it.
                holderThumbnail.selected.setVisibility(wallpaper == mWallpaper ? View.VISIBLE : View.INVISIBLE);
                Object target;
                int brick = R.color.black;
                // Entries with a special id load their thumbnail through a GlideUrl carrying a
                // fixed set of request headers; all other entries use AppImageLoader.getLoadUrl.
                if (!TextUtils.isEmpty(wallpaper.getSpecialId())) {
                    GlideUrl url = new GlideUrl(
                            wallpaper.getThumbnail(),
                            new LazyHeaders.Builder()
                                    .addHeader("Accept", "image/*;q=0.8")
                                    .addHeader("Accept-Encoding", "gzip, deflate")
                                    .addHeader("Accept-Language", "zh-cn")
                                    .addHeader("Connection", "close")
                                    .addHeader("Host", "wallpapers.claritywallpaper.com")
                                    .addHeader("User-Agent", "Clarity/2 CFNetwork/1240.0.4 Darwin/20.5.0")
                                    .build()
                    );
                    target = url;
                } else {
                    target = AppImageLoader.getLoadUrl(wallpaper.getThumbnail());
                }
                // A black placeholder shows while loading. The image is center-cropped first, then
                // given 4f rounded corners.
                Glide.with(holderThumbnail.imageView)
                        .load(target)
                        .placeholder(brick)
                        .apply(new RequestOptions().transform(
                                new CenterCrop(),
                                new RoundedCornersTransform(4f)
                        ))
                        .into(holderThumbnail.imageView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            Wallpaper wallpaper = mWallpapers.get(position);
            if (wallpaper instanceof WallpaperFeedAd) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, which covers the time before preloadHome returns.
            return mWallpapers == null ? 0 : mWallpapers.size();
        }

        /**
         * Ad rows get no click listener, so they can never become the selected wallpaper.
         */
        class AdHolder extends RecyclerView.ViewHolder {
            public AdHolder(@NonNull View itemView) {
                super(itemView);

            }
        }

        class ThumbnailHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            View selected;

            public ThumbnailHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView);
                selected = itemView.findViewById(R.id.selected);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, not bind time, so items that shifted
                        // after binding still map to the right entry. NO_POSITION, as during a
                        // pending rebind, is ignored.
                        int adapterPosition = getBindingAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            Wallpaper wallpaper = mWallpapers.get(adapterPosition);
                            setCurrentWallpaper(wallpaper);
                            // A full rebind moves the selection marker from the old thumbnail to
                            // the new one.
                            ThumbnailAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
