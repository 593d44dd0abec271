/*
 * Shows a horizontally scrolling row of tabs whose views, sizes, selected look and transition come
 * from a DataSource, and keeps the selection in step with an optional ViewPager. setDataSource
 * rebuilds the tabs. Tab clicks and pager page changes both go through selectIndex, which updates
 * currentIndex, restyles the old and new tabs, and animates two things: the scroll offset that
 * centers the chosen tab and the small mask view sliding beneath it. lastTab and lastAnimator
 * carry the previous selection and the running animation between calls.
 */
package motivation.reflectly.real4dwallpaper.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import motivation.reflectly.real4dwallpaper.R;

public class PagerIndicatorView extends FrameLayout {

    ValueAnimator lastAnimator;
    HorizontalScrollView scrollView;
    LinearLayout contentView;
    /**
     * Small bar in the bottom-left corner of the scrolled content. It is moved only through
     * translationX, so it scrolls together with the tabs.
     */
    View maskView;

    ViewPager mViewPager;
    DataSource dataSource;

    int currentIndex;

    public PagerIndicatorView(Context context) {
        super(context);
        init();
    }

    public PagerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PagerIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Every constructor calls init, and this guard keeps the view tree from being built twice.
        if (scrollView != null) {
            return;
        }
        scrollView = new HorizontalScrollView(getContext());
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(scrollView, layoutParams);

        // The intermediate FrameLayout stacks the mask over the tab row inside the single child a
        // HorizontalScrollView allows.
        FrameLayout frameLayout = new FrameLayout(getContext());
        scrollView.addView(frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView = new LinearLayout(getContext());
        contentView.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams3.gravity = Gravity.CENTER_VERTICAL;
        contentView.setLayoutParams(layoutParams3);
        frameLayout.addView(contentView, layoutParams3);

        maskView = new View(getContext());
        maskView.setBackgroundColor(Color.TRANSPARENT);
        // Density is scaled before the cast to int, so at density 2.75 the mask is 55 x 11 px.
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams ((int) (Resources.getSystem().getDisplayMetrics().density * 20), (int) (Resources.getSystem().getDisplayMetrics().density * 4));
        layoutParams2.gravity = Gravity.LEFT | Gravity.BOTTOM;
        frameLayout.addView(maskView, layoutParams2);
    }

    public void setDataSource(DataSource source) {
        this.dataSource = source;
        reAdd();
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectIndex(position);
            }
        });
    }

    View lastTab;

    private void reAdd() {
        contentView.removeAllViews();
        if (dataSource == null) {
            return;
        }
        int count = dataSource.getCount();
        for (int i=0; i<count; i++) {
            View view = dataSource.getView(getContext(), i);
            // (1<<30)-1 is the largest size a MeasureSpec can hold, since its top two bits carry
            // the mode, so AT_MOST here lets each tab take its natural size.
            int spec = View.MeasureSpec.makeMeasureSpec((1<<30) - 1, View.MeasureSpec.AT_MOST);
            view.measure(spec, spec);
            // The tab's slot is its measured size reduced by the source's offsets. With
            // DefaultDataSource both offsets are zero.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(view.getMeasuredWidth() - dataSource.getWidthOffset(), view.getMeasuredHeight() - dataSource.getHeightOffset());
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            contentView.addView(view, layoutParams);
            dataSource.refresh(view, i, false);
            final int finalI = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectIndex(finalI);
                }
            });
        }
        // Reapplies the stored index to the new tabs. If they are not laid out yet, selectIndex
        // defers itself.
        selectIndex(currentIndex);
    }

    /**
     * True once the first tab has a nonzero width. It is also true with no tabs, so a selection
     * then still records the index and moves the pager.
     */
    private boolean hasWidth() {
        if (contentView.getChildCount() > 0) {
            View view = contentView.getChildAt(0);
            return view.getWidth() != 0;
        } else {
            return true;
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getTabCount() {
        return dataSource != null ? dataSource.getCount() : 0;
    }

    public void selectIndex(final int index) {
        if (!hasWidth()) {
            // not laid out yet, retry once the first tab has been measured
            if (contentView.getChildCount() > 0) {
                // Posting to the first tab re-runs selectIndex later on the UI thread, again and
                // again until a layout pass has given that tab a width.
                contentView.getChildAt(0).post(new Runnable() {
                    @Override
                    public void run() {
                        selectIndex(index);
                    }
                });
            }
            return;
        } else if (mViewPager != null) {
            mViewPager.setCurrentItem(index);
        }
        int oldIndex = currentIndex;
        currentIndex = index;
        // An index at or beyond the tab count only updates currentIndex and the pager; nothing is
        // restyled or animated.
        if (index < contentView.getChildCount()) {
            final View view = contentView.getChildAt(index);
            View child = view;
            if (dataSource != null) {
                // Centers the mask under the tab, in integer pixels. A tab at left 100 and width
                // 80 with a 55 px mask gives 100 + 40 - 27 = 113.
                final float maskX = child.getLeft() + child.getWidth() / 2 - maskView.getWidth() / 2;
                // Scroll offset that puts the tab's center at the scroll view's center. Left 300,
                // width 80 and a 400 px wide scroll view give 300 - 200 + 40 = 140.
                // HorizontalScrollView.scrollTo clamps offsets outside the scroll range.
                final int targetX = child.getLeft() - scrollView.getWidth() / 2 + child.getWidth() / 2;

                // On the first selection there is no previous tab, so the mask jumps straight
                // under the tab instead of sliding in from the left edge.
                if (lastTab != null) {
                    dataSource.refresh(lastTab, oldIndex, false);
                } else {
                    maskView.setTranslationX(maskX);
                }
                dataSource.refresh(child, index, true);
                // onSelected fires only when the index changes, so the reselection after a rebuild
                // with an unchanged index is not reported.
                if (oldIndex != index) {
                    dataSource.onSelected(index);
                }
                final View previousTab = lastTab != null ? lastTab : view;
                lastTab = view;
                // Cancelling makes the old animator call its end listener, which finishes its own
                // tab transition at 1 before the new one starts.
                if (lastAnimator != null) {
                    lastAnimator.cancel();
                    lastAnimator = null;
                }
                lastAnimator = ValueAnimator.ofFloat(0, 1);
                lastAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    // These initializers run when selectIndex builds the listener. They capture
                    // the current scroll and mask positions as start points, so an interrupted
                    // animation continues from where it stopped.
                    int scrollTotal = targetX - scrollView.getScrollX();
                    int startScroll = scrollView.getScrollX();
                    float maskXTotal = maskX - maskView.getTranslationX();
                    float startMaskX = maskView.getTranslationX();
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float percent = (float) animation.getAnimatedValue();
                        scrollView.scrollTo((int) (startScroll + (scrollTotal * percent)), scrollView.getScrollY());
                        maskView.setTranslationX(startMaskX + maskXTotal * percent);
                        dataSource.tabTransformer(previousTab, view, percent);
                    }
                });
                lastAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lastAnimator = null;
                        // Runs the transition at exactly 1 on both a normal end and a cancel, so
                        // the tabs always settle in their final state.
                        dataSource.tabTransformer(previousTab, view, 1f);
                    }
                });
                lastAnimator.start();
            }
        }
    }

    /**
     * Supplies the tabs. getCount and getView are called while rebuilding. refresh gets false for
     * each new tab and for the tab losing selection, and true for the tab gaining it.
     * tabTransformer receives the outgoing tab, the incoming tab and the fraction from 0 to 1.
     */
    public interface DataSource {
        int getWidthOffset();
        int getHeightOffset();
        int getCount();
        View getView(Context context, int position);
        void refresh(View view, int position, boolean currentSelect);
        void onSelected(int position);
        void tabTransformer(View lastTab, View currentTab, float percent);
    }

    /**
     * Text-only tabs built from a list of strings, each a FrameLayout holding one bold white
     * TextView whose background selector reacts to the selected state.
     */
    public static class DefaultDataSource implements DataSource {

        List<String> tabs;
        OnSelectListener listener;

        public static DefaultDataSource create(List<String> tabs, OnSelectListener listener) {
            return new DefaultDataSource(tabs, listener);
        }

        private DefaultDataSource(List<String> t, OnSelectListener l) {
            this.tabs = t;
            this.listener = l;
        }

        @Override
        public int getWidthOffset() {
            return (int) (0 * Resources.getSystem().getDisplayMetrics().density);
        }

        @Override
        public int getHeightOffset() {
            return (int) (0 * Resources.getSystem().getDisplayMetrics().density);
        }

        @Override
        public int getCount() {
            // A null list counts as no tabs, so getView is never asked for a position.
            return tabs == null ? 0 : tabs.size();
        }

        @Override
        public View getView(Context context, int position) {
            // Sizes are in dp converted with the system density. At density 3 the 6 dp outer
            // padding is 18 px and the 12 by 8 dp text padding is 36 by 24 px.
            final int margin = (int) (6 * Resources.getSystem().getDisplayMetrics().density);
            final int padding = (int) (6 * Resources.getSystem().getDisplayMetrics().density);
            final int textViewPaddingHorizontal = (int)(12 * Resources.getSystem().getDisplayMetrics().density);
            final int textViewPaddingVertical = (int)(8 * Resources.getSystem().getDisplayMetrics().density);
            final int textSize = 16;
            final String title = tabs.get(position);

            FrameLayout tabHost = new FrameLayout(context);
            tabHost.setPadding(margin, padding, margin, padding);
            TextView textView = new TextView(context);
            textView.setPadding(textViewPaddingHorizontal, textViewPaddingVertical, textViewPaddingHorizontal, textViewPaddingVertical);
            textView.setTextSize(textSize);
            textView.setText(title);
            textView.setTextColor(0xffffffff);
            textView.setGravity(Gravity.CENTER);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setBackgroundResource(R.drawable.selector_indicator_button);
            tabHost.addView(textView);
            return tabHost;
        }

        @Override
        public void refresh(View view, int position, boolean currentSelect) {
            // Relies on the layout built by getView: a FrameLayout whose first child is the
            // TextView. Any other view shape throws ClassCastException.
            FrameLayout frameLayout = (FrameLayout) view;
            TextView textView = (TextView) frameLayout.getChildAt(0);
            textView.setSelected(currentSelect);
        }

        @Override
        public void onSelected(int position) {
            if (listener != null) {
                listener.onSelected(position);
            }
        }

        @Override
        public void tabTransformer(View lastTab, View currentTab, float percent) {
        }

        public interface OnSelectListener {
            void onSelected(int position);
        }
    }
}
