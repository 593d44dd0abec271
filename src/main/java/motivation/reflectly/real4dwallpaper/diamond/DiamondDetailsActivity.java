/*
 * Hosts two pages in a ViewPager with a tab indicator: position 0 builds a DiamondFragment and
 * position 1 builds a DiamondRecordFragment. DataAdapter caches each fragment by position and uses
 * page-change callbacks to send onWillDisappear to the page leaving and onWillAppear to the page
 * arriving. The back button closes the activity and is pushed below the status bar through its top
 * margin.
 */
package motivation.reflectly.real4dwallpaper.diamond;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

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
import motivation.reflectly.real4dwallpaper.base.AppBaseFragment;
import motivation.reflectly.real4dwallpaper.view.PagerIndicatorView;

public class DiamondDetailsActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diamond_record);

        layoutToStatusBar();
        ImageView back = findViewById(R.id.back);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) back.getLayoutParams();
        // The top margin equals the status bar height, so the back button clears the bar.
        layoutParams.topMargin = getStatusBarHeight();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        PagerIndicatorView indicatorView = findViewById(R.id.indicatorView);
        ViewPager viewPager = findViewById(R.id.viewPager);
        List<AppBaseFragment> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // Title order must match the adapter positions: the first title belongs to position 0
        // (DiamondFragment) and the second to position 1.
        titles.add(getString(R.string.diamond_12));
        titles.add(getString(R.string.main_string_34));
        DataAdapter dataAdapter = new DataAdapter(viewPager, getSupportFragmentManager());
        viewPager.setAdapter(dataAdapter);
        // The selection listener does nothing; the page switch itself comes from binding the
        // indicator to the pager below.
        indicatorView.setDataSource(PagerIndicatorView.DefaultDataSource.create(titles, new PagerIndicatorView.DefaultDataSource.OnSelectListener() {
            @Override
            public void onSelected(int index) {

            }
        }));
        indicatorView.setViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }

    /**
     * Creates the fragments lazily and tracks which one was last told it is visible, so appear and
     * disappear calls stay paired.
     */
    public class DataAdapter extends FragmentPagerAdapter {
        /**
         * Keyed by page position and filled only from getItem, so a position the pager has not yet
         * asked for has no entry.
         */
        private HashMap<Integer, AppBaseFragment> mFragments = new HashMap<>();
        /**
         * The fragment that most recently received onWillAppear; it is the one that gets
         * onWillDisappear on the next page change.
         */
        private AppBaseFragment mLastFragment;

        public DataAdapter(ViewPager viewPager, FragmentManager fm) {
            super(fm);
            if (mLastFragment != null) {
                mLastFragment.onWillDisappear();
            }
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // A page whose fragment getItem has not created yet is skipped. The previous
                    // fragment gets onWillDisappear before the new one gets onWillAppear.
                    if (mLastFragment != null) {
                        mLastFragment.onWillDisappear();
                    }
                    // For example, swiping from 0 to 1 sends onWillDisappear to the
                    // DiamondFragment, then onWillAppear to the cached DiamondRecordFragment.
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
        public Fragment getItem(int position) {
            AppBaseFragment fragment = mFragments.get(position);
            if (fragment == null) {
                // Any position other than 0 builds a DiamondRecordFragment.
                if (position == 0) {
                    fragment = new DiamondFragment();
                } else {
                    fragment = new DiamondRecordFragment();
                }
                // Caching the instance means later lookups in onPageSelected find the same
                // fragment the pager holds.
                mFragments.put(position, fragment);
            }
            // While nothing has appeared yet, page 0 is marked visible and told onWillAppear when
            // it is first built; every later switch goes through onPageSelected.
            if (mLastFragment == null && position == 0) {
                mLastFragment = fragment;
                fragment.onWillAppear();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay in step with the two titles and the two branches in getItem.
            return 2;
        }
    }
}
