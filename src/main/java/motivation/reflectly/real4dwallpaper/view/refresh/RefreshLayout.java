/*
 * Implements a pull-to-refresh and load-more container. The header sits above the top edge, the
 * footer sits below the bottom edge, and a content child fills the view. Touch interception
 * decides when a vertical drag should move the whole layout instead of the content, based on
 * whether the content can still scroll that way. Drags move the layout with damped scrollTo calls.
 * On release, resetScrollY picks the target, and startScroll animates there. When that animation
 * ends, changeState notifies the header, footer and OnRefreshListener. Callers end a refresh or
 * load with finish, and mState decides which states accept drags.
 */
package motivation.reflectly.real4dwallpaper.view.refresh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import androidx.annotation.IntDef;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Reveals the header through a negative scrollY and the footer through a positive scrollY, instead
 * of moving the children.
 */
public class RefreshLayout extends ViewGroup {
	private boolean mRefreshEnable = true; //是否支持下拉刷新
	private boolean mLoadMoreEnable = true; //是否支持上拉加载
	private OnRefreshListener mListener;
	private HeaderLayout mHeadView;
	private RefreshBottom mFootView;
	/**
	 * While true, startRefresh returns early, so further refresh requests are ignored until
	 * onSizeChanged runs the deferred one.
	 */
	private boolean mNeedRefresh = false; //尚未测量时请求的刷新，在onSizeChanged()中执行
	private Object mPageArg; //OnRefreshListener.onLoad(int pageIndex, Object pageArg)
	/**
	 * Passed unchanged to onLoad and never incremented here, so callers must advance it through
	 * setPageParams.
	 */
	private int mPageIndex = 1;
	
	@IntDef({STATE_REFRESH_ING, STATE_NONE, STATE_LOADING, STATE_MOVING, STATE_SCROLLING, STATE_FINISH})
	@Retention(RetentionPolicy.SOURCE)
	public @interface State { }
	/**
	 * These values are only compared for equality; their ordering is never used.
	 */
	private static final int STATE_REFRESH_ING = 1204,
			STATE_NONE = 1201,
			STATE_LOADING = 1205,
			STATE_MOVING = 1203,
			STATE_SCROLLING = 1202,
			STATE_FINISH = 1206;
	
	/**
	 * Touches are handled only in STATE_NONE, STATE_MOVING and STATE_FINISH; while refreshing or
	 * loading they go to the content.
	 */
	private int mState = STATE_NONE;
	private static final int Orientation_None = 1101, 
			Orientation_Down = 1102, 
			Orientation_Up = 1103;
	/**
	 * Locked once per gesture: it is set when movement first reaches the slop and reset on down,
	 * up and cancel.
	 */
	private int mOrientation = Orientation_None;

	/**
	 * In onTouchEvent this is reset on every handled move, so the dY computed there is the step
	 * since the previous event.
	 */
	private float mDownY;
	private ValueAnimator mValueAnimator;
	private boolean mCanPullDown;
	private boolean mCanPullUp;
	/**
	 * Drags shorter than this are ignored; for example, a paging slop of 32 px gives a threshold
	 * of (int) 14.4 = 14 px.
	 */
	private int mTouchSlop = (int)(0.45f * ViewConfiguration.get(getContext()).getScaledPagingTouchSlop());
	/**
	 * Picked in onMeasure and queried at each down event to decide whether the content can still
	 * scroll.
	 */
	protected View mTarget; //support AbsListView, RecyclerView, ScrollView, WebView and so on
	
	public RefreshLayout(Context context) {
		this(context, null);
	}
	
	public RefreshLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public RefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Header and footer are added during construction, so they come before any children added
		// afterwards.
		mHeadView = new RefreshHeader(context);
		mFootView = new RefreshBottom(context);
		mHeadView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mFootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mHeadView);
		addView(mFootView);
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = 0;
		int height = 0;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				width = Math.max(child.getMeasuredWidth(), width);
				height = Math.max(child.getMeasuredHeight(), height);
			}
			// Reassigned on every measure pass, so with several content children the last one that
			// is not filtered becomes the target.
			if (child != mHeadView 
					&& child != mFootView 
					&& !filterTarget(child)) {
				this.mTarget = child;
			}
		}
		// EXACTLY uses the given size minus padding, while AT_MOST and UNSPECIFIED keep the
		// largest child size without clamping it to the limit.
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize - getPaddingLeft() - getPaddingRight();
		} else if (widthMode != MeasureSpec.AT_MOST 
				&& widthMode != MeasureSpec.UNSPECIFIED) {
			width = 0;
		}
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize - getPaddingTop() - getPaddingBottom();
		} else if (heightMode != MeasureSpec.AT_MOST 
				&& heightMode != MeasureSpec.UNSPECIFIED) {
			height = 0;
		}
		// Padding is added back here, so an EXACTLY spec ends up measuring to exactly its own
		// size.
		setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(), height + getPaddingTop() + getPaddingBottom());
	}
	
	@Override 
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int z = 0, childCount = getChildCount(); z < childCount; z++) {
			View child = getChildAt(z);
			if (child == mHeadView) {
				// Placed at negative y, above the visible area, so it appears only as scrollY goes
				// negative.
				child.layout(0, - mHeadView.getMeasuredHeight(), r - l, 0);
				continue;
			}
			if (child == mFootView) {
				// Placed just below the bottom edge and revealed by a positive scrollY.
				child.layout(0, getMeasuredHeight(), r - l, getMeasuredHeight() + mFootView.getMeasuredHeight());
				continue;
			}
			// Content ignores padding and fills the full measured height.
			child.layout(0, 0, r - l, getMeasuredHeight());
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mNeedRefresh) {
			mNeedRefresh = false;
			// Runs the refresh requested before the first measurement; startRefresh adds its own
			// 100 ms delay on top of these 300 ms.
			postDelayed((new Runnable() {
				@Override
				public void run() {
					startRefresh(); 
				}
			}), 300);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mValueAnimator != null) {
			// Ending a running animator fires onAnimationEnd, so the pending state change and
			// listener calls still happen on detach.
			mValueAnimator.end();
		}
	}
	
	@Override 
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mState != STATE_NONE 
				&& mState != STATE_MOVING 
				&& mState != STATE_FINISH) {
			return super.onInterceptTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: 
				mOrientation = Orientation_None;
				mDownY = ev.getY();
				// The content's ability to scroll is captured once at the down event and used for
				// the rest of the gesture.
				mCanPullDown = targetCanPullDown();
				mCanPullUp = targetCanPullUp();
				break;
			case MotionEvent.ACTION_MOVE: 
				final float dY = ev.getY() - mDownY;
				if (Math.abs(dY) >= mTouchSlop) 
				{
					if (mOrientation == Orientation_None) {
						mOrientation = dY > 0 ? Orientation_Down : Orientation_Up;
					}
					
					// Intercepts only when the drag goes past an edge the content cannot scroll
					// beyond, in an enabled direction. For example, a 20 px downward drag on a
					// list already at its top, with refresh enabled, is taken over.
					if ((mOrientation == Orientation_Down && !mCanPullDown 
								&& mRefreshEnable)
							|| (mOrientation == Orientation_Up && !mCanPullUp 
								&& mLoadMoreEnable)) {
						//如果pull down触发，则拦截事件
						//如果finger up触发，则拦截事件
						return true;
					}
				}
		}
		// Down events and small moves are never intercepted, so children still receive them.
		return false; 
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		if (mState != STATE_NONE 
				&& mState != STATE_MOVING && mState != STATE_FINISH) {
			return super.onTouchEvent(event);
		}
		// A gesture in a disabled direction is declined.
		if (mOrientation == Orientation_Down) {
			if (!mRefreshEnable) {
				return false;
			}
		} else if (mOrientation == Orientation_Up) {
			if (!mLoadMoreEnable) {
				return false;
			}
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: 
				mOrientation = Orientation_None;
				mCanPullDown = targetCanPullDown();
				mCanPullUp = targetCanPullUp();
				break;
			case MotionEvent.ACTION_UP: 
			case MotionEvent.ACTION_CANCEL: 
				mOrientation = Orientation_None;
				// Release decides whether to snap back, refresh or load, based on how far the
				// layout was pulled.
				resetScrollY();
				break;
			case MotionEvent.ACTION_MOVE: 
				final float dY = event.getY() - mDownY;
				
				if (Math.abs(dY) >= mTouchSlop) 
				{
					if (mOrientation == Orientation_None) {
						mOrientation = dY > 0 ? Orientation_Down : Orientation_Up;
						// The event that fixes the direction is consumed without scrolling. mDownY
						// stays at the down point, so the next move scrolls by the whole distance
						// from it.
						if ((mOrientation == Orientation_Down && !mCanPullDown 
									&& mRefreshEnable)
								|| (mOrientation == Orientation_Up && !mCanPullUp 
									&& mLoadMoreEnable)) {
							return true;
						}
					}
				}
				
				// Consumes small moves before a direction is known so the gesture stays with this
				// view.
				if (mOrientation == Orientation_None) {
					return true; 
				}
				if (mOrientation == Orientation_Up 
									&& !mLoadMoreEnable) {
					return false;
				}
				if (mOrientation == Orientation_Down 
									&& !mRefreshEnable) {
					return false;
				}
				// Re-anchoring here makes each later dY a per-event delta rather than the total
				// drag.
				mDownY = event.getY();
				if (mOnSlidePositionChangeListener != null) {
					mOnSlidePositionChangeListener.onChanged(event.getX(), mDownY);
				}
				scroll(dY);
				break;
		} 
		return true; 
	}
	
	/**
	 * filter目标View不参入计算
	 * @param target
	 */
	protected boolean filterTarget(View target) {
		// Subclasses return true for children that must never become mTarget; by default none are
		// excluded.
		return false;
	}
	
	/**
	 * 设置页面参数信息， 目前只为page做了处理，其他信息由pageArg记录
	 * @param pageIndex 默认从1开始
	 * @param pageArg
	 */
	public void setPageParams(int pageIndex, Object pageArg) {
		mPageIndex = pageIndex;
		mPageArg = pageArg;
	}
	
	public void startRefresh() {
		// Uses a default delay of 100 ms.
		startRefresh(100);
	}
	
	public void startRefresh(long delay) {
		if (!mRefreshEnable) {
			return;
		}
		// Before the first measurement the header height is unknown, so the request is deferred to
		// onSizeChanged.
		if (getMeasuredHeight() == 0) { 
			//未经过一次测量
			mNeedRefresh = true;
			return;
		}
		if (mNeedRefresh) {
			return;
		}
		if (mState == STATE_REFRESH_ING) {
			return;
		}
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// Checked again because a refresh may have begun during the delay.
				if (mState == STATE_REFRESH_ING) {
					return;
				}
				// Animates to show the whole header; onRefresh fires only when this animation ends
				// and changeState runs.
				startScroll(-getHeadViewHeight(), STATE_REFRESH_ING);
				
			}
		}, delay);
	}
	
	public void setOnRefreshListener(OnRefreshListener listener) {
		this.mListener = listener;
	}
	
	private OnSlidePositionChangeListener mOnSlidePositionChangeListener;
	public void setOnSlidePositionChangeListener(OnSlidePositionChangeListener onSlidePositionChangeListener) {
		this.mOnSlidePositionChangeListener = onSlidePositionChangeListener;
	}
	
	public void finish(@BottomLayout.LoadState int loadFinishState) {
		// On a failed load, the failed footer state is applied at once. The scroll back follows
		// 1000 ms later, and its changeState call is skipped because the state is already
		// STATE_FINISH.
		if (mState == STATE_LOADING && loadFinishState == BottomLayout.LOAD_STATE_FAILED) {
			//加载失败时先展示失败状态，延迟后再收起底部视图
			changeState(STATE_FINISH, loadFinishState);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					startScroll(0, STATE_FINISH);
				}
			}, 1000);
		} else {
			// The footer gets loadFinishState when the scroll back to 0 ends.
			startScroll(0, STATE_FINISH, loadFinishState);
		}
	}
	
	public void finish() {
		// Ending a load with no argument reports success; otherwise the footer keeps its current
		// load state.
		if (mState == STATE_LOADING) {
			startScroll(0, STATE_FINISH, BottomLayout.LOAD_STATE_SUCCEED);
		} else {
			startScroll(0, STATE_FINISH);
		}
	}
	
	public void setRefreshEnable(boolean enable) {
		this.mRefreshEnable = enable;
	}
	
	public void setLoadMoreEnable(boolean enable) {
		this.mLoadMoreEnable = enable;
	}
	
	public void setPullRefreshHeadLayoutMargins(int l, int t) {
		mHeadView.setMargins(l, t);
	}
	
	private void startLoading() {
		if (!mLoadMoreEnable) {
			return;
		}
		// Scrolls to show the whole footer; onLoad fires when this animation ends.
		startScroll(getFootViewHeight(), STATE_LOADING);
	}
	
	private void scroll(float dY) {
		// Damping factor = 0.3 + 0.25 × (1 − |scrollY| / maxDistance). With a 100 px header,
		// maxDistance is 300: at scrollY 0 a 10 px drag moves 5.5 px, and at −150 it moves 4.25
		// px. Past 300 the factor drops below 0.3, and with a zero-height header it stays at 0.3.
		final int maxDistance = getHeadViewHeight() * 3;
		changeState(STATE_MOVING);
		dY *= 0.3f + (maxDistance > 0 ? 0.25f * (1 - Math.abs(getScrollY()) / (float) maxDistance) : 0f);
		// A downward finger gives positive dY and so a more negative scrollY.
		float yTo = getScrollY() - dY;
		if (mOrientation == Orientation_Down) {
			// A downward pull stops at 0 and never crosses into the footer region, and an upward
			// pull likewise never enters the header region.
			if (yTo >= 0) {
				return;
			}
			// Progress reaches 1.0 at the toggle height, which is the point where releasing
			// triggers the action.
			mHeadView.pullProgress(Math.abs(yTo) / getToggleHeight());
		} else if (mOrientation == Orientation_Up) {
			if (yTo <= 0) {
				return;
			}
			mFootView.pullProgress(Math.abs(yTo) / getToggleHeight());
		}
		scrollTo(getScrollX(), (int)(yTo));
	}
	
	private int getToggleHeight() {
		// The release threshold is 1.25 times the header height, for example 125 px for a 100 px
		// header; the footer side uses the same header-based value.
		return (int)(getHeadViewHeight() * 1.25f);
	}
	
	private int getHeadViewHeight() {
		return mHeadView.getMeasuredHeight();
	}
	
	private int getFootViewHeight() {
		return mFootView.getMeasuredHeight();
	}
	
	private void resetScrollY() {
		final int scrollY = getScrollY();
		if (scrollY >= getToggleHeight()) {
			// Passing false ignores the failed state, so a load can be retried after a failure but
			// not while loading, when there is no more data, or while locked.
			if (!mFootView.checkCanLoading(false)) {
				startScroll(0, STATE_NONE);
			} else {
				startLoading();
			}
		} else if (scrollY <= -getToggleHeight()) {
			// startRefresh then animates from the over-pulled position to exactly the header
			// height.
			startRefresh();
		} else {
			startScroll(0, STATE_NONE);
		}
		
	}
	
	private void startScroll(int yTo, @State final int stateTo) {
		startScroll(yTo, stateTo, mFootView.getLoadState());
	}
	
	private void startScroll(int yTo, @State final int stateTo, @BottomLayout.LoadState final int loadFinishState) {
		final int yFrom = getScrollY();
		// Listeners are removed before end() so the old animation's end callback does not apply a
		// stale target state.
		if (mValueAnimator != null) {
			mValueAnimator.removeAllUpdateListeners();
			mValueAnimator.removeAllListeners();
			mValueAnimator.end();
		}
		// Each animation runs 350 ms and decelerates from the current scroll position to yTo.
		mValueAnimator = ValueAnimator.ofInt(getScrollY(), yTo);
		mValueAnimator.setInterpolator(new DecelerateInterpolator()); //Smooth slowdown
		mValueAnimator.setDuration(350);
		mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int scrollValue = (int) animation.getAnimatedValue();
				scrollTo(getScrollX(), scrollValue);
				if (mOnSlidePositionChangeListener != null) {
					mOnSlidePositionChangeListener.onChanged(getScrollX(), scrollValue);
				}
			}
		});
		mValueAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The target state is applied only after the scroll settles, which is what fires
				// the header, footer and listener callbacks.
				changeState(stateTo, loadFinishState);
				mValueAnimator = null;
				if (mOnSlidePositionChangeListener != null) {
					// Always reports (0, 0) at the end, whatever the final scroll position.
					mOnSlidePositionChangeListener.onChanged(0, 0);
				}
			}
		});
		mValueAnimator.start();
	}
	
	private void changeState(@State int stateTo) {
		changeState(stateTo, mFootView.getLoadState());
	}
	
	private void changeState(@State int stateTo, @BottomLayout.LoadState int loadFinishState) {
		// Re-entering the same state does nothing, so each callback fires once per transition.
		if (mState == stateTo) {
			return;
		}
		switch (stateTo) {
			case STATE_NONE: 
				mHeadView.onFinish();
				mFootView.onFinish(loadFinishState);
				break;
			case STATE_REFRESH_ING: 
				mHeadView.onRefresh();
				if (mListener != null) {
					mListener.onRefresh();
				}
				// A new refresh resets the footer to the succeeded state, which enables loading
				// again after a "no more" state.
				mFootView.onFinish(BottomLayout.LOAD_STATE_SUCCEED);
				break;
			case STATE_LOADING: 
				mFootView.onLoad();
				if (mListener != null) {
					mListener.onLoad(mPageIndex, mPageArg);
				}
				break;
			case STATE_FINISH: 
				// The header is reset only when finishing a refresh; finishing a load leaves it
				// alone. STATE_MOVING has no case and is only stored.
				if (mState == STATE_REFRESH_ING) {
					mHeadView.onFinish();
				}
				mFootView.onFinish(loadFinishState);
				break;
		}
		mState = stateTo;
	}
	
	/**
	 * Checks the target itself, otherwise its first direct child that is a list or RecyclerView,
	 * and otherwise falls back to canScrollVertically(-1).
	 */
	private boolean targetCanPullDown() {
		//requires API 14
		if (mTarget instanceof AbsListView) {
			return targetCanPullDown((AbsListView)mTarget);
		} else if (mTarget instanceof RecyclerView) {
			return targetCanPullDown((RecyclerView)mTarget);
		} else if (mTarget instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)mTarget;
			for (int i = 0, count = vg.getChildCount(); i < count; ++i) {
				View child = vg.getChildAt(i);
				if (child instanceof AbsListView) {
					return targetCanPullDown((AbsListView)child);
				} else if (child instanceof RecyclerView) {
					return targetCanPullDown((RecyclerView)child);
				}
			}
		}
		return mTarget.canScrollVertically(-1);
	}
	
	private boolean targetCanPullDown(AbsListView absListView) {
		boolean canScrollVertically = absListView.canScrollVertically(-1);
		// Also treats the list as scrollable when the first visible item is not item 0 or sits
		// above the top padding.
		if (!canScrollVertically 
				&& absListView.getChildCount() > 0) {
			/*
			 *  首个可见项不是第0项，或可见的列表上沿 < ListView上沿，则列表仍可向下滚动
			 */
			if (absListView.getFirstVisiblePosition() > 0 
					|| absListView.getChildAt(0).getTop() < absListView.getPaddingTop()) {
				canScrollVertically = true;
			}
		}
		return canScrollVertically;
	}
	
	private boolean targetCanPullDown(RecyclerView recyclerView) {
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		// With no layout manager or no laid-out children, the content counts as unable to scroll,
		// so pulling down is allowed.
		if (layoutManager == null) {
			return false;
		}
		if (layoutManager.getChildCount() <= 0) {
			return false;
		}
		boolean canPullDown;
		View head = layoutManager.getChildAt(0);
		int pos = layoutManager.getPosition(head);
		int decorH = layoutManager.getTopDecorationHeight(head);
		// The first child's top minus its decoration height is compared with the top padding, so a
		// partly hidden decoration still counts as scrollable.
		canPullDown = pos != 0 || head.getTop() - decorH < recyclerView.getPaddingTop();
		return canPullDown;
	}
	
	/**
	 * Checks the target the same way as targetCanPullDown, toward the bottom, with
	 * canScrollVertically(1) as the fallback.
	 */
	private boolean targetCanPullUp() {
		//requires API 14
		if (mTarget instanceof AbsListView) {
			return targetCanPullUp((AbsListView)mTarget);
		} else if (mTarget instanceof RecyclerView) {
			return targetCanPullUp((RecyclerView)mTarget);
		} else if (mTarget instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)mTarget;
			for (int i = 0, count = vg.getChildCount(); i < count; ++i) {
				View child = vg.getChildAt(i);
				if (child instanceof AbsListView) {
					return targetCanPullUp((AbsListView)child);
				} else if (child instanceof RecyclerView) {
					return targetCanPullUp((RecyclerView)child);
				}
			}
		}
		return mTarget.canScrollVertically(1);
	}
	
	private boolean targetCanPullUp(AbsListView absListView) {
		boolean canScrollVertically = absListView.canScrollVertically(1);
		if (!canScrollVertically 
				&& absListView.getChildCount() > 0) {

			//触底了
			int allCount = absListView
					.getAdapter().getCount();
			int lastVs = absListView.getLastVisiblePosition();
			//view的底线
			int lastBottom = absListView.getChildAt(absListView.getChildCount() - 1).getBottom();
			//scroll view 的底线
			int scrollVB = absListView.getBottom();
			// For example, with 20 items a last visible position of 17 counts as scrollable (17 <
			// 18), while 18 counts as at the end. A last child whose bottom exceeds the list's
			// getBottom value also counts as scrollable.
			if (lastVs < allCount - 2
					|| lastBottom > scrollVB) {
				canScrollVertically = true;
			}
		}
		return canScrollVertically;
	}
	
	private boolean targetCanPullUp(RecyclerView recyclerView) {
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager == null) {
			return false;
		}
		if (layoutManager.getChildCount() <= 0) {
			return false;
		}
		boolean canPullUp;
		View foot = layoutManager.getChildAt(layoutManager.getChildCount() - 1);
		int pos = layoutManager.getPosition(foot);
		int decorH = layoutManager.getBottomDecorationHeight(foot);
		// Counts as at the end only when the last laid-out child is the final adapter item and its
		// bottom plus decoration is within the RecyclerView's bottom.
		canPullUp = pos != layoutManager.getItemCount() - 1 
				|| foot.getBottom() + decorH > recyclerView.getBottom();
		return canPullUp;
	}
	
	/**
	 * onRefresh fires when the refresh scroll ends, and onLoad fires when the load scroll ends,
	 * with the values from setPageParams.
	 */
	public interface OnRefreshListener {
		public void onRefresh();
		public void onLoad(int pageIndex, Object pageArg);
	}
	
	public interface OnSlidePositionChangeListener {
		/**
		 * Gets the finger position during drags, the scroll position during animations, and (0, 0)
		 * when an animation ends.
		 */
		public void onChanged(float x, float y);
	}
	
	public static abstract class HeaderLayout extends FrameLayout {
		
		protected boolean mIsLock;
		public HeaderLayout(Context context) {
			super(context);
		}
		protected abstract void onFinish();
		protected abstract void onRefresh();
		protected abstract void pullProgress(float progress);
		
		/**
		 * Collapses the header to zero height when locked; this needs layout params to be set
		 * first, as the constructor does.
		 */
		protected void lock(boolean isLock) {
			this.mIsLock = isLock;
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			layoutParams.height = isLock ? 0 : LayoutParams.WRAP_CONTENT;
			setLayoutParams(layoutParams);
		}
		
		/**
		 * Has no effect in this base class; subclasses override it to apply the values from
		 * setPullRefreshHeadLayoutMargins.
		 */
		public void setMargins(int left, int top) {
		}
		
	}
	
	public static abstract class BottomLayout extends FrameLayout {
		
				@IntDef({LOAD_STATE_SUCCEED, LOAD_STATE_FAILED, LOAD_STATE_LOADING, LOAD_STATE_SUCCEED_NOT_MORE})
				@Retention(RetentionPolicy.SOURCE)
				public @interface LoadState { }
				public static final int LOAD_STATE_LOADING = 11,
						LOAD_STATE_SUCCEED = 12,
						LOAD_STATE_FAILED = 14,
						LOAD_STATE_SUCCEED_NOT_MORE = 13;
		
		/**
		 * Starts as succeeded, so the first load is allowed.
		 */
		protected @LoadState int mLoadState = LOAD_STATE_SUCCEED;
		protected boolean mIsLock;
		public BottomLayout(Context context) {
			super(context);
		}
		
		
		protected abstract void onLoad();
		protected void onFinish(@LoadState int loadState) {
			// Records the outcome that getLoadState and checkCanLoading read later.
			this.mLoadState = loadState;
		}
		protected abstract void pullProgress(float progress);
		
		protected void lock(boolean lock) {
			this.mIsLock = lock;
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			// Collapses the footer to zero height when locked; checkCanLoading also refuses
			// loading while locked.
			layoutParams.height = lock ? 0 : LayoutParams.WRAP_CONTENT;
			setLayoutParams(layoutParams);
		}
		
		public int getLoadState() {
			return mLoadState;
		}
		
		/**
		 * 防止重复加载
		 */
		public boolean checkCanLoading(boolean checkFailState) {
			// The failed state blocks loading only when checkFailState is true.
			if (!checkFailState) {
				return !(mLoadState == LOAD_STATE_LOADING || mLoadState == LOAD_STATE_SUCCEED_NOT_MORE || mIsLock);
			}
			return !(mLoadState == LOAD_STATE_LOADING || mLoadState == LOAD_STATE_SUCCEED_NOT_MORE || mLoadState == BottomLayout.LOAD_STATE_FAILED || mIsLock);
		}
		
	}
	
}
