/*
 * A vertical RecyclerView that pages one item at a time and offers a ViewPager-like API:
 * setCurrentItem, getCurrentItem and an OnPageChangeListener. Every constructor runs the same
 * one-time setup, which attaches a linear layout manager, a snap helper, dividers and two
 * listeners. The last reported page is cached in position. It is refreshed through
 * updateCurrentPosition after each scroll-state change, after the first global layout and after
 * setCurrentItem, and onPageSelected fires only when the first visible item differs from the
 * cached one.
 */
package motivation.reflectly.real4dwallpaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

public class ViewPagerRecyclerView extends RecyclerView {
    public ViewPagerRecyclerView(Context context) {
        super(context);
        init();
    }

    public ViewPagerRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewPagerRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 翻页回调
     */
    private ViewPager.OnPageChangeListener mOnPageChangedListener;

    /**
     * 当前位置
     */
    private int position = -1;

    /**
     * Guards init so a repeated call is a no-op and does not add a second snap helper, divider or
     * listener set.
     */
    private boolean isInit = false;

    private void init() {
        if (isInit) return;
        isInit = true;

        //  初始化适配器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setLayoutManager(linearLayoutManager);

        //  使用pagerSnapHelper作为分页滚动
        PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
        // Flings settle on a single item, so once scrolling stops, the first visible item is the
        // current page.
        pagerSnapHelper.attachToRecyclerView(this);

        //  添加item间的分割线
        addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        //  监听滚动回调
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Runs on every state change, including the start of a drag, but the listener is
                // called only when the first visible item has actually changed.
                updateCurrentPosition();
            }
        });

        //  监听完成绘制
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //  移除监听
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The listener is removed first, so this runs only once, after the first layout;
                // if no item is laid out by then, the position stays -1 and nothing is reported.
                updateCurrentPosition();
            }
        });
    }

    /**
     * 设置翻页回调
     *
     * @param onPageChangeListener 回调接口
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        mOnPageChangedListener = onPageChangeListener;
    }

    /**
     * 更新当前的页码
     */
    private void updateCurrentPosition() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            //  获取第一个显示的item
            int firstVisibleItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            // Example: position starts at -1, the first update sees item 0 and reports
            // onPageSelected(0), and a scroll that settles on item 3 reports 3; an empty list
            // yields -1, so no callback is made.
            if (position != firstVisibleItemPosition) {
                position = firstVisibleItemPosition;
                //  调用回调
                if (mOnPageChangedListener != null)
                    mOnPageChangedListener.onPageSelected(position);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Asks ancestors not to intercept on every event, so a parent scroll container cannot take
        // over this view's vertical drags.
        requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 快速切换到某页
     *
     * @param position 页码
     */
    public void setCurrentItem(int position) {
        getLayoutManager().scrollToPosition(position);
        // Deferred with post instead of read at once, because the layout manager only moves to the
        // new item on its next layout pass.
        post(new Runnable() {
            @Override
            public void run() {
                updateCurrentPosition();
            }
        });
    }

    /**
     * 获取当前的页码
     *
     * @return 页码
     */
    public int getCurrentItem() {
        // Queries the layout manager live instead of returning the cached position, so it can be
        // -1 when no item is visible.
        return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    }
}
