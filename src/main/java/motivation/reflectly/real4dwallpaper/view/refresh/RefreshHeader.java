/*
 * Pull-to-refresh header: pullProgress turns the drag fraction into a hint text and a 0 to 100
 * progress value, onRefresh starts the loading animation and onFinish stops it. setMargins
 * positions the inner group inside its FrameLayout parent.
 */
package motivation.reflectly.real4dwallpaper.view.refresh;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import motivation.reflectly.real4dwallpaper.R;

public class RefreshHeader extends RefreshLayout.HeaderLayout {

    private LinearLayout mGroup;
    private ProgressAnimation mProgress;
    private TextView mText;

    public RefreshHeader(Context context) {
        super(context);
        inflate(context, R.layout.item_refresh_head, this);
        mGroup = (LinearLayout) findViewById(R.id.refresh_head_group);
        mProgress = (ProgressAnimation) findViewById(R.id.refresh_head_progress);
        mText = (TextView) findViewById(R.id.refresh_head_text);
        mText.setText(R.string.refresh_widget_text_3);
        // Before any pull, the header shows the refreshing text with the progress at 90.
        mProgress.setProgress(90);
    }

    /**
     * dp转为px
     */
    private int dip2px(float dpValue) {
        // Rounds half up: 10 dp at density 2.75 gives 27.5 + 0.5, truncated to 28 px.
        return (int) (dpValue * getDensity() + 0.5f);
    }

    /**
     * 得到设备的密度
     */
    private float getDensity() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    protected void pullProgress(float progress) {
        // Past 1 the progress is capped at 100; at or below 1 it scales, e.g. 0.6 gives 60.
        if (progress > 1) {
            mText.setText(R.string.refresh_widget_text_2);
            mProgress.setProgress(100);
        } else {
            mText.setText(R.string.refresh_widget_text_1);
            mProgress.setProgress((int) (progress * 100));
        }
    }

    @Override
    protected void onRefresh() {
        mText.setText(R.string.refresh_widget_text_3);
        mProgress.startLoadingAnim();
    }

    @Override
    protected void onFinish() {
        mProgress.stopAnim();
    }

    @Override
    public void setMargins(int topPx, int bottomPx) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mGroup.getLayoutParams();
        // Each value is reduced by 9 and then converted as dp, and values of 9 or less give 0;
        // e.g. topPx 20 at density 2 becomes dip2px(11), which is 22 px.
        params.setMargins(
                0,
                topPx > 9 ? dip2px(topPx - 9) : 0,
                0,
                bottomPx > 9 ? dip2px(bottomPx - 9) : 0);
        mGroup.setLayoutParams(params);
    }
}
