/*
 * Footer view for a refresh layout's load-more step, showing a progress indicator and a hint text.
 * pullProgress changes the hint and progress while the user drags. startLoad (directly, by tap or
 * via startLoadDelay) moves to the loading look and hands the page index and argument from
 * setPageParams to the listener. finish/onFinish stops the animation and shows the text mapped to
 * the given state code in mTextMap.
 */
package motivation.reflectly.real4dwallpaper.view.refresh;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import motivation.reflectly.real4dwallpaper.R;

public class RefreshBottom extends RefreshLayout.BottomLayout {

    private ProgressAnimation mProgress;
    private TextView mText;
    /**
     * Maps finish-state codes 11 to 14 to display texts, filled from string resources in the
     * constructor and replaceable through setTipText(int, String).
     */
    private HashMap<Integer, String> mTextMap = new HashMap<>();
    private OnFootViewLoadListener mOnFootViewLoadListener;
    /**
     * The page index and argument are passed to the listener unchanged; this view never advances
     * them, so the caller must update them with setPageParams.
     */
    private int mPageIndex;
    private Object mPageArg;

    public RefreshBottom(Context context) {
        this(context, R.string.refresh_widget_text_4);
    }

    public RefreshBottom(Context context, int text) {
        super(context);
        inflate(context, R.layout.item_refresh_bottom, this);

        mProgress = (ProgressAnimation) findViewById(R.id.refresh_foot_progress);
        mText = (TextView) findViewById(R.id.refresh_foot_text);
        setTipText(text);

        mTextMap.put(11, getResources().getString(R.string.refresh_widget_text_6));
        mTextMap.put(12, getResources().getString(R.string.refresh_widget_text_11));
        mTextMap.put(14, getResources().getString(R.string.refresh_widget_text_10));
        mTextMap.put(13, getResources().getString(R.string.refresh_widget_text_8));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap starts a load only in state 14 with a listener set; taps in any other
                // state are ignored.
                if (mLoadState == 14 && mOnFootViewLoadListener != null)
                    startLoad();
            }
        });
    }

    /**
     * Replaces the text for one state code; it shows only at the next onFinish with that code, not
     * immediately.
     */
    public void setTipText(int finishText, String text) {
        mTextMap.put(finishText, text);
    }

    @Override
    protected void pullProgress(float progress) {
        //  结束了就不再滚动
        if (mLoadState == 13) return;

        float absPro = progress;
        // Above 1 the hint switches and the progress value is left as it was; otherwise, e.g.
        // 0.42, the progress becomes 42.
        if (absPro > 1) {
            setTipText(R.string.refresh_widget_text_5);
        } else {
            setTipText(R.string.refresh_widget_text_4);
            mProgress.setProgress((int) (absPro * 100));
        }
    }

    @Override
    protected void onLoad() {
        // Sets state 11 directly, the same code whose finish text is the loading text used below.
        mLoadState = 11;
        setTipText(R.string.refresh_widget_text_6);
        mProgress.setVisibility(VISIBLE);
        mProgress.startLoadingAnim();
    }

    @Override
    protected void onFinish(int finishState) {
        super.onFinish(finishState);

        // The animation stops for every code, but only state 11 keeps the indicator visible; a
        // code outside 11 to 14 leaves the text unchanged.
        mProgress.stopAnim();
        if (finishState == 11) {
            mText.setText(mTextMap.get(11));
            mProgress.setVisibility(VISIBLE);
        } else if (finishState == 12) {
            mText.setText(mTextMap.get(12));
            mProgress.setVisibility(GONE);
        } else if (finishState == 14) {
            mText.setText(mTextMap.get(14));
            mProgress.setVisibility(GONE);
        } else if (finishState == 13) {
            mText.setText(mTextMap.get(13));
            mProgress.setVisibility(GONE);
        }
    }

    private void setTipText(int tip) {
        mText.setText(tip);
    }

    public interface OnFootViewLoadListener {
        /**
         * 加载的方法
         *
         * @param pageIndex 页码
         * @param pageArg   页码附带参数
         */
        void onLoad(int pageIndex, Object pageArg);
    }

    public void setOnFootViewLoadListener(OnFootViewLoadListener onFootViewLoadListener) {
        mOnFootViewLoadListener = onFootViewLoadListener;
    }

    public void startLoadDelay() {
        // checkCanLoading is checked here and again in startLoad, because the state may change
        // during the 30 ms delay.
        if (!checkCanLoading(false))
            return;
        // Shows the loading look at once with a nearly full indicator, before the delayed
        // startLoad calls the listener.
        mProgress.setProgress(96);
        mProgress.setVisibility(VISIBLE);
        setTipText(R.string.refresh_widget_text_6);
        mProgress.startLoadingAnim();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startLoad();
            }
        }, 30L);
    }

    private void startLoad() {
        if (!checkCanLoading(false))
            return;
        // onLoad switches the footer to loading before the listener runs, so a listener that
        // finishes synchronously still has its finish state shown last.
        onLoad();
        if (mOnFootViewLoadListener != null)
            mOnFootViewLoadListener.onLoad(mPageIndex, mPageArg);
    }

    /**
     * 设置当前的页码
     *
     * @param pageIndex 页码, 初始是0
     * @param pageArg   页面携带参数
     */
    public void setPageParams(int pageIndex, Object pageArg) {
        mPageIndex = pageIndex;
        mPageArg = pageArg;
    }

    /**
     * 获取当前的页码
     *
     * @return 页码
     */
    public int getPageIndex() {
        return mPageIndex;
    }

    public void finish(int finishState) {
        onFinish(finishState);
    }
}
