/*
 * Hosts the app's home screen: a swipeable pager of wallpaper tabs with a title indicator, and a
 * slide-in side menu with reward tasks, a diamond balance and purchase entries. onCreate builds
 * the views, picks one start-up path (the set-wallpaper guide, a daily subscription prompt, an
 * interstitial ad, or the reward dialog), fills the parallel title and mode lists, and wires them
 * to DataAdapter. EventBus events for diamonds, reward tasks and purchases refresh parts of the
 * screen on the main thread. Intents received at creation or through onNewIntent can jump to a tab
 * or open a wallpaper preview.
 */
package motivation.reflectly.real4dwallpaper.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;
import motivation.reflectly.real4dwallpaper.ad.TTADSettings;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.bean.RewardInfo;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.category.AllCategoriesActivity;
import motivation.reflectly.real4dwallpaper.db.PurchaseRecordManager;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.details.GuideSetWallpaperActivity;
import motivation.reflectly.real4dwallpaper.details.MyWallpaperActivity;
import motivation.reflectly.real4dwallpaper.details.SettingActivity;
import motivation.reflectly.real4dwallpaper.details.SubscriptionActivity;
import motivation.reflectly.real4dwallpaper.details.WallpaperFragment;
import motivation.reflectly.real4dwallpaper.details.WallpaperListActivity;
import motivation.reflectly.real4dwallpaper.details.WallpaperPreviewActivity;
import motivation.reflectly.real4dwallpaper.details.WatchedWallpaperActivity;
import motivation.reflectly.real4dwallpaper.diamond.DiamondDetailsActivity;
import motivation.reflectly.real4dwallpaper.diamond.DiamondTaskDialog;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.purchase.GooglePayment;
import motivation.reflectly.real4dwallpaper.utils.AlertDialog;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.utils.Real4dToast;
import motivation.reflectly.real4dwallpaper.view.PagerIndicatorView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers itself as the click handler for every side-menu entry, so onClick dispatches on the
 * view id.
 */
public class MainActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * The pager, whose pages come from DataAdapter and whose titles come from mIndicatorView.
     */
    private ViewPager mViewPager;
    private PagerIndicatorView mIndicatorView;
    /**
     * One entry per tab, parallel to the titles list in onCreate: first resource modes, then
     * category ids from index categoryStart on.
     */
    private List<Integer> mResourceModes = new ArrayList<>();
    /**
     * Guide state: 0 means nothing pending, 1 means the guide was launched in onCreate, 2 means
     * the next onResume shows an ad and the reward dialog.
     */
    private int mNeedGuide = 0;
    private TextView mUnlockStatus, mShareDiamond, mRateDiamond, mDiamond, mDailyDiamond;
    private FrameLayout mVipLayout;
    private View mRemoveAdLayout;
    private View mRemoveAdIcon;
    private View mRedPoint;
    /**
     * Index of the first category tab; it is 7, because seven mode titles are added before it.
     */
    private int categoryStart;

    /**
     * Runs on the main thread, so it can set the label directly. The event itself is not read,
     * which lets onResume call this with null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserDiamondUpdate(UserData.DiamondUpdateEvent ev) {
        mDiamond.setText(PurchaseRecordManager.getCurrentDiamond() + "  +");
    }

    /**
     * Shows the red dot only when the callback reports true. The event is ignored, so onCreate
     * calls this with null for the first check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRewardTaskUpdate(RewardInfo ev) {
        DiamondTaskDialog.checkTask(new CommonResultCallback<Boolean>() {
            @Override
            public void onResult(Exception e, Boolean ok) {
                mRedPoint.setVisibility(ok ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * The event is not read; onCreate calls this with null to set up the VIP and remove-ad views
     * at start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseEvent(BusinessPayment.PurchaseEvent ev) {
        BusinessPayment.isPurchaseValid();
        mVipLayout.setVisibility(View.VISIBLE);
        mUnlockStatus.setText(R.string.main_string_27);

        mRemoveAdLayout.setVisibility(View.VISIBLE);
        mRemoveAdIcon.setVisibility(View.VISIBLE);
        // The running animator is kept in the icon's tag, so repeated purchase events do not stack
        // a second animator on the same view.
        ValueAnimator animator = (ValueAnimator) mRemoveAdIcon.getTag();
        if (animator == null) {
            // Swings the icon from -15 to 15 and back to -15 degrees over 1100 ms. It repeats
            // forever, and the 500 ms start delay applies only before the first cycle.
            animator = ValueAnimator.ofFloat(-15, 15,-15);
            animator.setDuration(1100);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float angle = (float) animation.getAnimatedValue();
                    mRemoveAdIcon.setRotation(angle);
                }
            });
            animator.setStartDelay(500);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.start();
            mRemoveAdIcon.setTag(animator);
        }
    }

    /**
     * The activity can be brought back with a new intent instead of being recreated. Storing it
     * with setIntent keeps getIntent current before handlerIntent reads it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handlerIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        layoutToStatusBar();
        // Runs before EventBus registration, so any event this call posts at once is not delivered
        // to this activity.
        DiamondTaskDialog.checkNextCdAndShow();

        // Must happen before onRewardTaskUpdate and onPurchaseEvent can receive events; the direct
        // calls further down cover the initial state.
        EventBus.getDefault().register(this);

        // Only one start-up path runs: the guide, the subscription prompt, an interstitial
        // followed by the reward dialog, or the reward dialog alone.
        if (!UserData.share().isGuidedSetWallpaper()) {
            // 需要先指导用户设置壁纸
            mNeedGuide = 1;
            // The rest of this path is in onResume: mNeedGuide moves from 1 to 2 on the first
            // resume, and the resume after that shows the ad and the reward dialog.
            GuideSetWallpaperActivity.preview(this, WallpaperFragment.preloadData);
        } else {
            UserData.share().setGuidedSetWallpaper(true);
            // 检测是否该弹出订阅，每天最多一次
            long lastTimes = AppPreference.longValue("lastTipSubscribe", System.currentTimeMillis());
            // The first visit stores its time, so the day is counted from then.
            AppPreference.putLong("lastTipSubscribe", lastTimes);
            // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day. On the first run lastTimes defaults
            // to now, so the difference is 0 and the prompt waits at least a day.
            if (!BusinessPayment.isPurchaseValid() && (System.currentTimeMillis() - lastTimes) >= 1000 * 60 * 60 * 24) {
                AppPreference.putLong("lastTipSubscribe", System.currentTimeMillis());
                SubscriptionActivity.subscribe(this, "main");
            } else if (!BusinessPayment.isPurchaseValid() && UserData.share().getAdLevel() == 1) {
                // 如果非付费客户
                TTADSettings.getAd().showInterstitialAd(this, 0, 1500,
                        new BaseCacheAd.OnAdCallback() {
                            @Override
                            public void onShow() {

                            }

                            @Override
                            public void onDismiss(boolean reward, String message) {
                                // 在这里广告关闭后才显示
                                showRewardDialog();
                            }
                        });
            } else {
                // Paying users, and non-payers whose ad level is not 1, go straight to the reward
                // dialog.
                showRewardDialog();
            }
        }
        // 绑定一些按钮事件
        findViewById(R.id.menu_categories).setOnClickListener(this);
        findViewById(R.id.menu_my).setOnClickListener(this);
        findViewById(R.id.menu_like).setOnClickListener(this);
        findViewById(R.id.menu_recent).setOnClickListener(this);
        findViewById(R.id.menu_settings).setOnClickListener(this);
        findViewById(R.id.menu_helper).setOnClickListener(this);
        findViewById(R.id.menu_share).setOnClickListener(this);
        findViewById(R.id.menu_rate).setOnClickListener(this);
        findViewById(R.id.menu_daily).setOnClickListener(this);
        findViewById(R.id.menu_privacy).setOnClickListener(this);
        findViewById(R.id.menu_user_agreement).setOnClickListener(this);

        mVipLayout = findViewById(R.id.frameLayout);
        mUnlockStatus = findViewById(R.id.unlock_status);
        mShareDiamond = findViewById(R.id.share_add_diamond);
        mRateDiamond = findViewById(R.id.rate_add_diamond);
        mDailyDiamond = findViewById(R.id.daily_add_diamond);
        mRedPoint = findViewById(R.id.red_point);
        mDiamond = findViewById(R.id.textView9);
        mRemoveAdLayout = findViewById(R.id.remove_ad);
        mRemoveAdIcon = findViewById(R.id.remove_ad_icon);
        // Both handlers ignore their argument, so calling them with null applies the current task
        // and purchase state once at start.
        onRewardTaskUpdate(null);
        onPurchaseEvent(null);

        ScrollView scrollView = findViewById(R.id.scrollView);
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        // The menu takes 76% of the physical screen width; on a 1080 px wide screen that is (int)
        // 820.8 = 820 px.
        params.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.76);
        // Moving it left by its full width hides it off screen until showMenu slides it in.
        scrollView.setTranslationX(-params.width);
        findViewById(R.id.left_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        ImageView search = findViewById(R.id.search);
        // The search icon appears only once the install day count reaches 10. The click listener
        // is attached either way, but a GONE view cannot be tapped.
        if (WallpaperDataManager.getInstallDayCount() >= 10) {
            search.setVisibility(View.VISIBLE);
        } else {
            search.setVisibility(View.GONE);
        }
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), WallpaperListActivity.class);
                intent.putExtra("isSearch", true);
                startActivity(intent);
            }
        });
        // 钻石详情
        findViewById(R.id.textView9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DiamondDetailsActivity.class));
            }
        });
        // Tapping this view opens the subscription screen only for users without a valid purchase;
        // for others it does nothing.
        findViewById(R.id.imageView10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BusinessPayment.isPurchaseValid()) {
                    SubscriptionActivity.subscribe(MainActivity.this, "menu");
                }
            }
        });
        findViewById(R.id.remove_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The success and error callbacks are empty, so any change on screen after buying
                // comes from the purchase event handler.
                BusinessPayment.pay(MainActivity.this,
                        BusinessPayment.getRemoveAdProduct().getProductId(),
                        new GooglePayment.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(int state, Boolean result) {

                    }

                    @Override
                    public void onError(int state, Exception e) {

                    }
                });
            }
        });

        mIndicatorView = findViewById(R.id.indicatorView);
        mViewPager = findViewById(R.id.viewPager);

        ImageView menu = findViewById(R.id.left_menu);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) menu.getLayoutParams();
        // Pushes the menu button below the status bar; layoutToStatusBar lets content draw under
        // it.
        layoutParams.topMargin = getStatusBarHeight();

        ImageView imageView = findViewById(R.id.logo);
        layoutParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        // Status bar height plus 20 dp in pixels: with a 72 px status bar and density 3, the top
        // margin is 72 + 60 = 132 px.
        layoutParams.topMargin = (int) (getStatusBarHeight() + 20 * Resources.getSystem().getDisplayMetrics().density);

        PagerIndicatorView.DataSource dataSource;
        List<String> titles = new ArrayList<>();

        titles.add(getString(R.string.wp_name_0));
        titles.add(getString(R.string.wp_name_6));
        titles.add(getString(R.string.wp_name_3));
        titles.add(getString(R.string.wp_name_2));
        titles.add(getString(R.string.wp_name_1));
        titles.add(getString(R.string.wp_name_4));
        titles.add(getString(R.string.wp_name_5));

        // Taken before the category titles are added, so it marks where category tabs begin: 7
        // here.
        categoryStart = titles.size();
        titles.add("People");
        titles.add("Car");
        titles.add("Nature/Animals");
        titles.add("Cool/Fantasy");
        titles.add("Movies");
        titles.add("Cartoon");
        titles.add("Games");
        titles.add("Other");


        // The list must match the titles list in order and length, 15 entries each, because the
        // pager index selects both the title and the mode. DataAdapter treats -1 and -2 as
        // categories.
        mResourceModes.add(-1);
        mResourceModes.add(-2);
        mResourceModes.add(Wallpaper.RESOURCE_MODE_DYNAMIC);
        mResourceModes.add(Wallpaper.RESOURCE_MODE_PARALLAX_3D);
        mResourceModes.add(Wallpaper.RESOURCE_MODE_NORMAL_3D);
        mResourceModes.add(Wallpaper.RESOURCE_MODE_VIDEO);
        mResourceModes.add(Wallpaper.RESOURCE_MODE_STATIC);
        //categories
        mResourceModes.add(1);
        // These values, starting at index 7, are passed to WallpaperFragment.createWithCategory,
        // not used as resource modes.
        mResourceModes.add(3);
        mResourceModes.add(8);
        mResourceModes.add(9);
        mResourceModes.add(12);
        mResourceModes.add(13);
        mResourceModes.add(14);
        mResourceModes.add(10);
        // pager 配置
        mViewPager.setAdapter(new DataAdapter(mViewPager,
                getSupportFragmentManager()));

        // lastIndex lives in this listener, so it tracks the last selected indicator index across
        // selections.
        dataSource = PagerIndicatorView.DefaultDataSource.create(titles,
                new PagerIndicatorView.DefaultDataSource.OnSelectListener() {

                    int lastIndex = -1;

                    @Override
                    public void onSelected(int index) {
                        // 广告的处理
                        if (!BusinessPayment.isPurchaseValid() &&
                                !BusinessPayment.isRemoveAd() &&
                                UserData.share().getAdLevel() == 1) {
                            // lastIndex starts at -1, so the first selection never shows an ad;
                            // after that, only a real change of tab does. The ad shows only if one
                            // is already cached.
                            if (lastIndex != -1 && lastIndex != index) {
                                TTADSettings.getAd().showInterstitialAdIfHasCache(null);
                                // 预下载
                                TTADSettings.getAd().preloadInterAd(true);
                            }
                        }
                        // Updated on every selection, even for paying users, so an ad condition
                        // that changes later compares against the right tab.
                        lastIndex = index;
                    }
                });
        mIndicatorView.setDataSource(dataSource);
        // Linking the indicator after the adapter is set lets it follow the pager's pages.
        mIndicatorView.setViewPager(mViewPager);
        // 默认选中第二页
        mViewPager.setCurrentItem(1);
        // Runs last, after the adapter exists, so a tab index from the launching intent overrides
        // the default page 1.
        handlerIntent(getIntent());
    }

    /**
     * Two independent actions: a notification intent opens a one-item preview, and then a tab
     * index may be applied. Both can happen for the same intent.
     */
    private void handlerIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The int extra wins. Only when it is absent (-1) is the intent's data string tried as a
        // tab number.
        int targetIndex = intent.getIntExtra("targetTabIndex", -1);
        String type = intent.getStringExtra("type");
        if ("notifies".equals(type)) {
            // The anonymous ArrayList subclass holds the single wallpaper, and position 0 starts
            // the preview on it.
            final Wallpaper wp = intent.getParcelableExtra("wallpaper");
            WallpaperPreviewActivity.previewList(new ArrayList<Wallpaper>() {
                {
                    add(wp);
                }
            }, 0, new WallpaperPreviewActivity.LoadMoreTask());
            EventSend.event("notifies_open_activity");
        }
        if (targetIndex != -1) {
            EventSend.event("open_main_from_shortcut");
            switchIndex(targetIndex);
        } else {
            // A data string such as "3" switches to tab 3. A string that is not a number is caught
            // and logged, and the tab is left unchanged.
            try {
                String indexStr = intent.getDataString();
                if (TextUtils.isEmpty(indexStr)) {
                    return;
                }
                int index = Integer.parseInt(indexStr);
                if (index != -1) {
                    EventSend.event("open_main_from_menu");
                    switchIndex(index);
                }
            }catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reward dialog takes priority. Only when it is not shown is the home-screen shortcut
     * considered.
     */
    private void showRewardDialog() {
        DiamondTaskDialog.tryTipUser(this, DiamondTaskDialog.isFirstTipped(), new CommonResultCallback<Boolean>() {
            @Override
            public void onResult(Exception e, Boolean showing) {
                if (showing) {
                    // 弹出了任务
                    return;
                }
                // The shortcut is added 2000 ms later, and only if the app is still in the
                // foreground then. Otherwise the request is dropped until a later call.
                if (!AppConfig.isAddedShortAction()) {
                    // 快捷方式
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ActivityManager.getManager().isForeground()) {
                                AppConfig.addShortAction();
                            }

                        }
                    }, 2000);

                }
            }
        });
    }

    /**
     * Guards against the pager not yet being set. setCurrentItem also moves the indicator through
     * its link to the pager.
     */
    private void switchIndex(int index) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(index);
        }
    }

    /**
     * Toggles the side menu: it opens when hidden and closes when visible. Each call first
     * refreshes the diamond labels of the three tasks.
     */
    private void showMenu() {
        // Task 1 backs the daily entry, task 2 the share entry and task 6 the rate entry, matching
        // the ids used in onClick. A finished task hides its diamond label.
        RewardInfo info = RewardInfo.getTaskWithId(this, 1);
        mDailyDiamond.setVisibility(info.isEnd() ? View.GONE : View.VISIBLE);
        mDailyDiamond.setText(info.getDiamond() + "");
        info = RewardInfo.getTaskWithId(this, 2);
        mShareDiamond.setVisibility(info.isEnd() ? View.GONE : View.VISIBLE);
        mShareDiamond.setText(info.getDiamond() + "");
        info = RewardInfo.getTaskWithId(this, 6);
        mRateDiamond.setVisibility(info.isEnd() ? View.GONE : View.VISIBLE);
        mRateDiamond.setText(info.getDiamond() + "");
        FrameLayout menuLayout = findViewById(R.id.menu_layout);
        View bg = findViewById(R.id.menu_bg);
        ScrollView scrollView = findViewById(R.id.scrollView);
        // Tapping the dimmed area outside the menu calls showMenu again, which closes the menu.
        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 消失
                showMenu();
            }
        });
        ValueAnimator animator;
        final boolean hide;
        // The direction is chosen from the current visibility, so the same method both opens (0 to
        // 1) and closes (1 to 0) the menu.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            animator = ValueAnimator.ofFloat(1, 0);
            hide = true;
        } else {
            animator = ValueAnimator.ofFloat(0, 1);
            hide = false;
        }
        // Before the first layout the width is still 0, so the layout-param width is used to start
        // fully off screen with a transparent background.
        if (scrollView.getWidth() <= 0) {
            scrollView.setTranslationX(-(scrollView.getLayoutParams().width * 1));
            bg.setAlpha(0.0f);
        }
        // The layout is made visible even when hiding, so the slide-out animation can be seen; the
        // end listener then sets GONE.
        menuLayout.setVisibility(View.VISIBLE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Translation is -width * (1 - value): with width 820 and value 0.5 the menu sits
                // at -410, half shown. The background alpha follows the same value.
                if (scrollView.getWidth() <= 0) {
                    scrollView.setTranslationX(-(scrollView.getLayoutParams().width * (1 - value)));
                } else {
                    scrollView.setTranslationX(-(scrollView.getWidth() * (1 - value)));
                }
                bg.setAlpha(value);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only hiding ends with GONE; that later visibility check is what decides the next
                // toggle direction.
                if (hide) {
                    menuLayout.setVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }

    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always shows the toast.
     */
    long lastPressed;

    /**
     * An open menu takes the back press and closes. Otherwise two presses within 2000 ms are
     * needed to leave the screen.
     */
    @Override
    public void onBackPressed() {
        FrameLayout menuLayout = findViewById(R.id.menu_layout);
        if (menuLayout.getVisibility() == View.VISIBLE) {
            showMenu();
            return;
        }
        if (System.currentTimeMillis() - lastPressed < 2000) {
            super.onBackPressed();
        } else {
            Real4dToast.toast(R.string.main_string_31);
            lastPressed = System.currentTimeMillis();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventSend.startTenjinSDK(this);
        // Two steps so the resume right after onCreate is skipped. The next resume, on return from
        // the guide, shows a cached interstitial and then the reward dialog.
        if (mNeedGuide == 1) {
            mNeedGuide = 2;
        } else if (mNeedGuide == 2) {
            mNeedGuide = 0;
            TTADSettings.getAd().showInterstitialAdIfHasCache(new BaseCacheAd.OnAdCallback() {

                @Override
                public void onShow() {

                }

                @Override
                public void onDismiss(boolean rewarded, String message) {
                    showRewardDialog();
                }
            });
        }
        // Refreshes the balance on each return, since a purchase or reward elsewhere may have
        // changed it while another screen was on top.
        onUserDiamondUpdate(null);
    }

    /**
     * Handles every side-menu entry. Each case runs its action and then falls through to the final
     * showMenu call, which closes the menu.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_my:
                EventSend.event("menu_my");
                startActivity(new Intent(this, MyWallpaperActivity.class));
                break;
            case R.id.menu_recent:
                EventSend.event("menu_recent");
                startActivity(new Intent(this, WatchedWallpaperActivity.class));
                break;
            case R.id.menu_like:
                EventSend.event("menu_like");
                Intent intent = new Intent(this, WallpaperListActivity.class);
                intent.putExtra("isCollect", true);
                startActivity(intent);
                break;
            case R.id.menu_settings:
                EventSend.event("menu_settings");
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.menu_helper:
                EventSend.event("menu_helper");
                AlertDialog dialog = new AlertDialog(v.getContext());
                dialog.title(R.string.main_string_19)
                        .message(R.string.main_string_20)
                        .addNegativeButton("Cancel", null)
                        .addPositiveButton("Contact", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                String[] emailAddress = {"feedback@mail.example"};
                                // The device maker, brand, model, Android release and SDK level
                                // are sent as both subject and body, so a report can be matched to
                                // the device.
                                StringBuffer sendText = new StringBuffer();
                                sendText.append("manufacturer:" + Build.MANUFACTURER + "\n");
                                sendText.append("brand:" + Build.BRAND + "\n");
                                sendText.append("model:" + Build.MODEL + "\n");
                                sendText.append("AndroidVersion:" + Build.VERSION.RELEASE + "\n");
                                sendText.append("AndroidVersionInt:" + Build.VERSION.SDK_INT + "\n");
                                intent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
                                intent.putExtra(Intent.EXTRA_SUBJECT, sendText.toString());
                                intent.putExtra(Intent.EXTRA_TEXT, sendText.toString());
                                startActivity(Intent.createChooser(intent, "Select send email"));
                            }
                        })
                        .show();
                break;
            case R.id.menu_categories:
                EventSend.event("menu_categories");
                startActivity(new Intent(this, AllCategoriesActivity.class));
                break;
            case R.id.menu_daily:
                EventSend.event("menu_daily");
                // A task may have no action, so null is checked before running it; the same
                // pattern repeats for the rate and share entries.
                Runnable action = RewardInfo.getTaskWithId(this, 1).getAction();
                if (action != null) {
                    action.run();
                }
                break;
            case R.id.menu_rate:
                action = RewardInfo.getTaskWithId(this, 6).getAction();
                if (action != null) {
                    action.run();
                }
                break;
            case R.id.menu_share:
                action = RewardInfo.getTaskWithId(this, 2).getAction();
                if (action != null) {
                    action.run();
                }

                break;
            case R.id.menu_privacy:
                Uri uri = Uri.parse("https://policy.example/wallpaper");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            case R.id.menu_user_agreement:
                uri = Uri.parse("https://policy.example/wallpaper");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            default:
        }
        // Runs after every click, including unknown ids, so the menu closes once an entry is
        // chosen.
        showMenu();
    }

    /**
     * Serves the pages for mResourceModes and calls onWillAppear on the fragment that becomes
     * visible.
     */
    public class DataAdapter extends FragmentPagerAdapter {

        /**
         * Fragments cached by position, so getItem builds each page once and the page listener can
         * find the fragment for a selected index.
         */
        private HashMap<Integer, WallpaperFragment> mFragments = new HashMap<>();
        /**
         * The fragment of the most recently selected page; it stays null until a page is selected
         * or page 0 is built.
         */
        private WallpaperFragment mLastFragment;

        public DataAdapter(ViewPager pagerView, FragmentManager fm) {
            super(fm);
            if (mLastFragment != null)  mLastFragment.onWillDisappear();
            pagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                // Only fragments already built by getItem are in the map. If a page is selected
                // before its fragment exists, get returns null and onWillAppear is skipped.
                @Override
                public void onPageSelected(int position) {
                    mLastFragment = mFragments.get(position);
                    if (mLastFragment != null) mLastFragment.onWillAppear();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        @Override
        public int getCount() {
            // Tab count equals the mode list size: 15 after onCreate fills it.
            return mResourceModes == null ? 0 : mResourceModes.size();
        }

        /**
         * -1 and -2, and every position from categoryStart on, give a category fragment. Positions
         * 2 to 6 give resource-mode fragments.
         */
        @Override
        public Fragment getItem(int position) {
            WallpaperFragment fragment = mFragments.get(position);
            if (fragment == null) {
                if (mResourceModes.get(position) == -1) {
                    fragment = WallpaperFragment.createWithCategory(mResourceModes.get(position));
                } else if (mResourceModes.get(position) == -2) {
                    fragment = WallpaperFragment.createWithCategory(mResourceModes.get(position));
                } else {
                    if (position >= categoryStart) {
                        fragment = WallpaperFragment.createWithCategory(mResourceModes.get(position));
                    } else {
                        fragment = WallpaperFragment.createWithResourceMode(mResourceModes.get(position));
                    }
                }
                mFragments.put(position, fragment);
            }
            // No page-selected event fires for the page shown first, so building page 0 with
            // nothing selected yet makes it the current fragment and calls onWillAppear.
            if (mLastFragment == null && position == 0) {
                mLastFragment = fragment;
                mLastFragment.onWillAppear();
            }
            return fragment;
        }
    }
}
