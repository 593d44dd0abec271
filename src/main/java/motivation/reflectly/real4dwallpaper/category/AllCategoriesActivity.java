/*
 * Shows each loaded category as a swipeable page. Once the category list arrives asynchronously,
 * its names fill the indicator and an adapter builds one WallpaperFragment per category. The inner
 * adapter caches fragments by position. A page-change listener tells the fragment that was visible
 * that it will disappear and the newly selected one that it will appear. The first page is instead
 * marked visible when it is first created. mCategories is shared between the load callback and the
 * adapter, and the adapter is attached only after the list has been assigned.
 */
package motivation.reflectly.real4dwallpaper.category;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.bean.CategoryInfo;
import motivation.reflectly.real4dwallpaper.details.WallpaperFragment;
import motivation.reflectly.real4dwallpaper.utils.BaseCallback;
import motivation.reflectly.real4dwallpaper.view.PagerIndicatorView;

public class AllCategoriesActivity extends AppBaseActivity {
    /**
     * Starts empty, so getCount returns 0 until the load callback replaces this reference with the
     * loaded list.
     */
    private List<CategoryInfo> mCategories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_categories);
        layoutToStatusBar();

        final PagerIndicatorView indicatorView = findViewById(R.id.indicatorView);
        final ViewPager viewPager = findViewById(R.id.viewPager);

        // Moves the back button down by the status-bar height so it sits below the status bar.
        ConstraintLayout.LayoutParams linearParams = (ConstraintLayout.LayoutParams) findViewById(R.id.back).getLayoutParams();
        linearParams.topMargin = getStatusBarHeight();

        indicatorView.setViewPager(viewPager);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        List<Integer> ids = new ArrayList<>();
        ids.add(-2);
        CategoryInfo.loadAllCategory(this, ids, true, new BaseCallback<List<CategoryInfo>>() {
            @Override
            public void onCall(List<CategoryInfo> categoryInfos) {
                // Must be assigned before setAdapter below, because the adapter reads its page
                // count and category ids from this field.
                mCategories = categoryInfos;
                List<String> names = new ArrayList<>();
                for (CategoryInfo info : categoryInfos) {
                    names.add(info.getCategoryName());
                }
                indicatorView.setDataSource(PagerIndicatorView.DefaultDataSource.create(names, null));
                // The adapter exists only once data is present, so its constructor's page listener
                // and getItem never see an unloaded list.
                viewPager.setAdapter(new DataAdapter(viewPager, getSupportFragmentManager()));

            }
        });


    }


    public class DataAdapter extends FragmentPagerAdapter {
        /**
         * Fragments keyed by page position, filled by both getItem and instantiateItem. The second
         * matters because FragmentPagerAdapter can reattach a fragment the FragmentManager already
         * holds without calling getItem.
         */
        private HashMap<Integer, WallpaperFragment> mFragments = new HashMap<>();
        /**
         * The fragment that last received onWillAppear, so it can receive onWillDisappear when
         * another page is selected.
         */
        private WallpaperFragment mLastFragment;

        public DataAdapter(final ViewPager viewPager, FragmentManager fm) {
            super(fm);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Example: swiping from page 0 to page 1 calls onWillDisappear on page 0's
                    // fragment, then onWillAppear on page 1's. If page 1 is not cached yet,
                    // mLastFragment becomes null and no appear call is made.
                    if (mLastFragment != null) {
                        mLastFragment.onWillDisappear();
                    }
                    mLastFragment = mFragments.get(position);
                    if (mLastFragment != null) {
                        mLastFragment.onWillAppear();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Whatever the superclass returns, either a reattached or a newly created fragment, is
            // recorded so onPageSelected can find it.
            Object item = super.instantiateItem(container, position);
            if (item instanceof WallpaperFragment) {
                mFragments.put(position, (WallpaperFragment) item);
            }
            return item;
        }

        @Override
        public int getCount() {
            return mCategories == null ? 0 : mCategories.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A cached fragment is reused so each position keeps one instance.
            WallpaperFragment fragment = mFragments.get(position);
            if (fragment == null) {
                fragment = WallpaperFragment.createWithCategory(mCategories.get(position).getCategoryId());
                mFragments.put(position, fragment);
            }
            // Only page 0 and only while nothing is marked visible yet, so the initial page gets
            // its appear call even though no page selection has happened.
            if (mLastFragment == null && position == 0) {
                mLastFragment = fragment;
                fragment.onWillAppear();
            }
            return fragment;
        }
    }
}
