/*
 * Runs the onboarding and payment guide in a ViewPager that has one page or three pages, depending
 * on an A/B value. onCreate first copies bundled preview wallpapers from the assets into their
 * storage paths, then builds the pages. Each page is tagged with its position so that onPager can
 * find it, run its slide-in animation, place the close button and set its preview wallpaper. The
 * last page's button starts a purchase: success opens MainActivity, while failure, close or back
 * shows a recommendation dialog whose dismissal also opens MainActivity. Remote config events
 * refresh the offer text, and lifecycle calls are passed on to the preview views.
 */
package motivation.reflectly.real4dwallpaper.guide;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.orhanobut.logger.Logger;

import firebase.FirebaseManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.main.MainActivity;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.purchase.GooglePayment;
import motivation.reflectly.real4dwallpaper.purchase.ProductInfo;
import motivation.reflectly.real4dwallpaper.unlock.RecommendDialog;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.utils.FileUtil;
import motivation.reflectly.real4dwallpaper.utils.Real4dToast;
import motivation.reflectly.real4dwallpaper.view.SinglePreviewView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GuideActivity extends AppBaseActivity {

    ViewPager viewPager;
    /**
     * Set only in the single-page guide (defaultGuide 2); whenever it is non-null, it takes
     * priority over the two per-page wallpapers.
     */
    Wallpaper mGuideWallpaperOne;
    /**
     * mGuideWallpaper1 and mGuideWallpaper2 preview pages 1 and 2 in the three-page guides and
     * stay null in single-page mode.
     */
    Wallpaper mGuideWallpaper1;
    Wallpaper mGuideWallpaper2;
    ProductInfo productInfo;

    /**
     * Read from the system display metrics and used as the off-screen distance for the slide
     * animations.
     */
    int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    /**
     * -1 until onPager has entered a page.
     */
    int lastPosition = -1;
    /**
     * A/B value from UserData. 0 and 1 select three-page guides with different preview content,
     * and 2 selects a single payment page. It decides the page count, the layouts and which
     * wallpapers are copied.
     */
    int defaultGuide = 0;

    /**
     * A remote config change can alter the product offer, so the price text is refreshed on the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoteConfigUpdate(FirebaseManager.RemoteConfigUpdateEvent event) {
        updateProduct();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // defaultGuide and productInfo must be set before the adapter is attached, because page
        // creation reads them through getCount, instantiateItem and updateProduct.
        defaultGuide = UserData.share().getABTestGuide();
        productInfo = BusinessPayment.getStandardProducts().get(0);
        layoutToStatusBar();

        // The copy runs synchronously before the adapter is set, so the wallpaper objects exist
        // when pages are built.
        copyWallpaperFile();

        EventSend.event("Guide_Pay_View");
        // Registered here and unregistered in onDestroy, so remote config events reach only a live
        // activity.
        EventBus.getDefault().register(this);
        viewPager = findViewById(R.id.viewPager);
        setCarouselSpeed(viewPager);
        viewPager.setAdapter(new GuideAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                onPager(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The first page is entered by hand after 600 ms so that layout can attach it. If no view
        // tagged 0 exists yet, one more 600 ms wait is tried, and onPager simply returns if the
        // page is still missing.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (viewPager.findViewWithTag(0) == null) {
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onPager(0);
                        }
                    }, 600);
                } else {
                    onPager(0);
                }
            }
        }, 600);
    }

    private void nextButtonClick() {
        // True only on the last page: index 2 of 3 pages, or index 0 when there is a single page,
        // so the single-page guide goes straight to payment.
        if (viewPager.getCurrentItem() >= viewPager.getAdapter().getCount() - 1) {
            EventSend.event("Guide_Pay_Click");
            BusinessPayment.pay(GuideActivity.this, productInfo.getProductId(), new GooglePayment.ResultCallback<Boolean>() {
                @Override
                public void onSuccess(int code, Boolean data) {
                    // A result of false is treated as a failed purchase: the result code is shown
                    // and the fallback dialog follows.
                    if (data) {
                        EventSend.event("Guide_Pay_Successed");
                        toHome();
                    } else {
                        Real4dToast.toast("state:" + code);
                        failNext();
                    }
                }

                @Override
                public void onError(int state, Exception e) {
                    if (e != null) {
                        Real4dToast.toast(e.getLocalizedMessage());
                    }
                    failNext();
                }
            });
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Close, back and failed payment all end here. Dismissing the dialog in any way leads to
     * toHome, so the guide always ends in MainActivity.
     */
    private void failNext() {
        RecommendDialog dialog = new RecommendDialog(GuideActivity.this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                toHome();
            }
        });
        dialog.show();
    }

    private void toHome() {
        // Payment and dialog callbacks can arrive after the activity is destroyed, and this check
        // stops a late callback from starting MainActivity.
        if (isDestroyed()) {
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void onPager(int position) {
        if (lastPosition != -1) {
            View lastView = viewPager.findViewWithTag(lastPosition);
            Object lastTag = lastView.getTag(R.id.button);
            if (lastTag != null && lastTag instanceof OnEnterAnimation) {
                lastView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 600);
            }
        }

        // Pages are found through the position tag set in instantiateItem; if the page is not
        // attached yet, the result is null and the method returns.
        View view = viewPager.findViewWithTag(position);

        if (view == null) return;

        // The animation object is stored under the R.id.button key, apart from the plain position
        // tag used by findViewWithTag.
        Object tag = view.getTag(R.id.button);
        if (tag != null && tag instanceof OnEnterAnimation) {
            ((OnEnterAnimation) tag).onEnter();
        }
        lastPosition = position;


        ImageView imageView = view.findViewById(R.id.close);
        if (imageView != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
            // Reads the platform status_bar_height dimension, or uses 0 if the dimension is
            // missing, and uses it as the close button's top margin.
            int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            layoutParams.topMargin = resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
            imageView.setLayoutParams(layoutParams);

            // The setting is in seconds: 5 gives 5000 ms. When it is -1 the delay falls back to
            // 3000 ms, but the check inside the runnable keeps the button hidden.
            long second = UserData.share().getPayCancelButton() != -1 ? UserData.share().getPayCancelButton() * 1000L : 3000;
            imageView.setVisibility(View.INVISIBLE);
            imageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (UserData.share().getPayCancelButton() != -1) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }, second);
        }

        SinglePreviewView surfaceView = view.findViewById(R.id.videoView);
        if (surfaceView != null) {
            // The single-page wallpaper is used on every page when present; otherwise page 1 and
            // page 2 get their own wallpapers and other pages get none.
            if (mGuideWallpaperOne != null) {
                surfaceView.setWallpaper(mGuideWallpaperOne);
            } else {
                if (position == 1) {
                    surfaceView.setWallpaper(mGuideWallpaper1);
                } else if (position == 2) {
                    surfaceView.setWallpaper(mGuideWallpaper2);
                }
            }
        }
    }

    private void copyWallpaperFile() {
        // Any other defaultGuide value copies nothing, which leaves all three wallpaper fields
        // null.
        if (defaultGuide == 0) {
            mGuideWallpaper1 = copyWallpaper("id1", "guide1.mp4", "downloads/video", Wallpaper.RESOURCE_MODE_VIDEO);
            mGuideWallpaper2 = copyWallpaper("id2", "guide2.mp4", "downloads/video", Wallpaper.RESOURCE_MODE_VIDEO);
        } else if (defaultGuide == 1) {
            mGuideWallpaper1 = copyWallpaper("id3", "Icon3d_2_guide.scene", "downloads/scene", Wallpaper.RESOURCE_MODE_DYNAMIC);
            mGuideWallpaper1.setExtra("{\"sceneName\":\"Icon3d_2_guide\"}");
            mGuideWallpaper2 = copyWallpaper("id4", "guide.mp4", "downloads/video", Wallpaper.RESOURCE_MODE_VIDEO);
        } else if (defaultGuide == 2) {
            mGuideWallpaperOne = copyWallpaper("id1", "guide1.mp4", "downloads/video", Wallpaper.RESOURCE_MODE_VIDEO);
        }
    }

    private Wallpaper copyWallpaper(String id, String path, String downloadUrl, int mode) {
        Wallpaper wallpaper = new Wallpaper();
        wallpaper.setDownloadUrl(downloadUrl + "/" + path);
        wallpaper.setResourceMode(mode);
        wallpaper.setName(path);
        wallpaper.setResourceId(id);
        String filePath = wallpaper.getVideoPath();
        if (mode == Wallpaper.RESOURCE_MODE_DYNAMIC) {
            filePath = wallpaper.getScenePath();
        }
        File wallpaperPathFile = new File(filePath);
        // Creates the target folder first, because the copy writes straight to the file path.
        File parent = new File(wallpaperPathFile.getParent());
        if (!parent.exists()) {
            parent.mkdirs();
        }

        InputStream mpInputStream = null;
        try {
            mpInputStream = getAssets().open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileUtil.copyFile(mpInputStream, wallpaperPathFile.getAbsolutePath());

        return wallpaper;
    }

    private void updateProduct() {
        // The offer lives on the page tagged 2 in the three-page guides and on page 0 in
        // single-page mode. The method returns if that page has not been built yet or has no price
        // view.
        View view = viewPager.findViewWithTag(2);
        if (defaultGuide == 2) {
            view = viewPager.findViewWithTag(0);
        }
        if (view == null) return;
        TextView title = view.findViewById(R.id.title);
        TextView price = view.findViewById(R.id.price);
        if (price == null) return;
        price.setText(getString(R.string.guide_9, productInfo.getOfferDesc()));
        if (defaultGuide == 2) {
            title.setText(productInfo.getOfferTitle());
        }
        // Shows the cached offer text at once, then writes it again when fresh product details
        // arrive.
        productInfo.updateProductDetails(new Runnable() {
            @Override
            public void run() {
                price.setText(getString(R.string.guide_9, productInfo.getOfferDesc()));
                if (defaultGuide == 2) {
                    title.setText(productInfo.getOfferTitle());
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the pages the ViewPager currently holds as children are paused; pages it has
        // destroyed already left the container.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View view = viewPager.getChildAt(i).findViewById(R.id.videoView);
            if (view != null && view instanceof SinglePreviewView) {
                if (((SinglePreviewView) view).previewView != null) {
                    ((SinglePreviewView) view).previewView.onPause();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View view = viewPager.getChildAt(i).findViewById(R.id.videoView);
            if (view != null && view instanceof SinglePreviewView) {
                if (((SinglePreviewView) view).previewView != null) {
                    ((SinglePreviewView) view).previewView.onResume();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        failNext();
    }

    @Override
    protected void onDestroy() {
        // Previews are released before unregistering from the event bus and before
        // super.onDestroy.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View view = viewPager.getChildAt(i).findViewById(R.id.videoView);
            if (view != null && view instanceof SinglePreviewView) {
                ((SinglePreviewView) view).release();
            }
        }

        EventSend.event("Guide_Pay_Close");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The pager keeps one of these per page, under the R.id.button tag, so onPager can start that
     * page's animation.
     */
    private interface OnEnterAnimation {
        void onEnter();

        void onExit();
    }

    /**
     * Uses reflection to swap ViewPager's private scroller for FixedSpeedScroller while keeping
     * ViewPager's own interpolator. Any failure is swallowed and the default scroll speed stays.
     */
    private void setCarouselSpeed(ViewPager carousel) {
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Field sInterPolator = ViewPager.class.getDeclaredField("sInterpolator");
            sInterPolator.setAccessible(true);

            Object interpolator = sInterPolator.get(null);

            final FixedSpeedScroller scroller = new FixedSpeedScroller(carousel.getContext(), (Interpolator) interpolator);

            mScroller.set(carousel, scroller);
        } catch (Exception e) {
        }
    }

    private class FixedSpeedScroller extends Scroller {

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Short scrolls are slowed down, for example a 600 ms scroll becomes 1100 ms; scrolls
            // longer than 1000 ms keep their duration.
            if (duration <= 1000) {
                super.startScroll(startX, startY, dx, dy, duration + 500);
            } else {
                super.startScroll(startX, startY, dx, dy, duration);
            }
        }
    }

    private class GuideAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Any defaultGuide value other than 0 or 1, not only 2, gives a single page.
            if (defaultGuide == 0 || defaultGuide == 1) {
                return 3;
            }
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            // 单页引导时使用单独的付费布局
            int layoutPosition = position;
            // Single-page mode uses layout 3, guide_layout_3_1, which holds both the preview and
            // the offer.
            if (defaultGuide == 2) {
                layoutPosition = 3;
            }
            View view = null;
            if (layoutPosition == 0) {
                view = View.inflate(container.getContext(), R.layout.guide_layout_1, null);
                View image = view.findViewById(R.id.images);
                // The first page's images start one screen width to the right, and onEnter slides
                // them in.
                image.setTranslationX(screenWidth);
            } else if (layoutPosition == 1) {
                view = View.inflate(container.getContext(), R.layout.guide_layout_2, null);
            } else if (layoutPosition == 2 || layoutPosition == 3) {
                if (layoutPosition == 3) {
                    view = View.inflate(container.getContext(), R.layout.guide_layout_3_1, null);
                } else {
                    view = View.inflate(container.getContext(), R.layout.guide_layout_3, null);
                }
                // Both payment layouts carry privacy and terms links, which open in whatever app
                // handles a VIEW intent.
                view.findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse("https://app-site.example/privacy");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
                view.findViewById(R.id.termsof).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse("https://app-site.example/terms");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
            }
            final View images = view.findViewById(R.id.images);
            final ImageView close = view.findViewById(R.id.close);
            final Button button = view.findViewById(R.id.button);

            SinglePreviewView surfaceView = view.findViewById(R.id.videoView);
            // At creation, page 1 gets its scene wallpaper only in dynamic mode, and the single
            // wallpaper is used wherever it exists; onPager sets the final wallpaper when the page
            // is entered.
            if (surfaceView != null) {
                if (position == 1) {
                    if (mGuideWallpaper1.getResourceMode() == Wallpaper.RESOURCE_MODE_DYNAMIC) {
                        surfaceView.setWallpaper(mGuideWallpaper1);
                    } else if (mGuideWallpaperOne != null) {
                        surfaceView.setWallpaper(mGuideWallpaperOne);
                    }
                } else if (mGuideWallpaperOne != null) {
                    surfaceView.setWallpaper(mGuideWallpaperOne);
                }
            }

            if (close != null) {
                // Hidden at creation; onPager makes it invisible and shows it later after the
                // configured delay.
                close.setVisibility(View.GONE);
                close.setOnClickListener(v -> failNext());
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextButtonClick();
                }
            });
            final View finalView = view;
            OnEnterAnimation onEnterAnimation = new OnEnterAnimation() {
                // isFirst makes the first onExit instant, so the images are already off-screen
                // before the page is first seen.
                boolean isFirst = true;

                @Override
                public void onEnter() {
                    Logger.d("onEnter");
                    // Slides the images from their current offset back to 0 over 800 ms.
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(images.getTranslationX(), 0);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (float) animation.getAnimatedValue();
                            images.setTranslationX(value);
                        }
                    });
                    valueAnimator.setDuration(800);
                    valueAnimator.start();

                    // The first page also snaps the images into place and slides its three images
                    // in from the left, starting 300, 400 and 500 ms later and running 400 ms
                    // each.
                    if (position == 0) {
                        images.setTranslationX(0);

                        playAnim(finalView.findViewById(R.id.image1), 300, 400);
                        playAnim(finalView.findViewById(R.id.image2), 400, 400);
                        playAnim(finalView.findViewById(R.id.image3), 500, 400);
                    }
                }

                @Override
                public void onExit() {
                    Logger.d("onExit");
                    // Slides the images one screen width to the right; the call from
                    // instantiateItem has 0 ms duration because isFirst is still true.
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(images.getTranslationX(), screenWidth);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (float) animation.getAnimatedValue();
                            images.setTranslationX(value);
                        }
                    });
                    valueAnimator.setDuration(isFirst ? 0 : 800);
                    valueAnimator.start();

                    isFirst = false;
                }
            };
            // Only multi-page guides start off-screen; the single page keeps its images in place.
            if (getCount() > 1) {
                onEnterAnimation.onExit();
            }
            view.setTag(R.id.button, onEnterAnimation);
            // This position tag is what findViewWithTag in onPager and updateProduct looks up.
            view.setTag(position);
            container.addView(view);
            // Runs on each page creation, so the offer text appears as soon as its page exists.
            updateProduct();
            return view;
        }


        /**
         * Puts the view one screen width to the left and then animates it back to 0 after the
         * given delay; a null view is skipped.
         */
        private void playAnim(View view, long delay, long duration) {
            if (view == null) {
                return;
            }
            view.setTranslationX(-screenWidth);
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(-screenWidth, 0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animation is cancelled once the activity is destroyed, though the
                    // current frame's value is still applied.
                    if (isDestroyed()) {
                        animation.cancel();
                    }
                    float value = (float) animation.getAnimatedValue();
                    view.setTranslationX(value);
                }
            });
            valueAnimator.setDuration(duration);
            valueAnimator.setStartDelay(delay);
            valueAnimator.start();
        }
    }
}
