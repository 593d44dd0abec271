/*
 * A loading dialog whose image spins once per second without end, with an optional timed
 * auto-dismiss. showDelay shows the dialog and posts a dismiss message to a handler. dismiss
 * removes any pending message, so a timer from an earlier showing cannot close a later one. The
 * spin animator starts at construction, restarts on attach if it is not running, and is cancelled
 * on detach. updateWindow sets a wrap-content size, centred gravity, the window animation and an
 * empty background on create, start and stop.
 */
package motivation.reflectly.real4dwallpaper.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import motivation.reflectly.real4dwallpaper.R;

public class LoadingDialog extends Dialog {

    public static final Integer DIALOG_DISMISS = 0;
    /**
     * The handler uses the looper of the thread that constructs the dialog, so that thread must
     * have one. It dismisses only for the dismiss code and only while the dialog is showing, so a
     * message arriving after a manual dismiss has no effect.
     */
    Handler  handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // message.what is boxed so it can be compared with the Integer constant.
            if (DIALOG_DISMISS.equals(message.what) && isShowing()){
                Log.d("LoadingDialog","LoadingDialog DIALOG_DISMISS");
                dismiss();
            }
            return false;
        }
    });

    public LoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_loading);
        ImageView imageView =  findViewById(R.id.imageView);
        // A linear run from 0 to 360 over 1000 ms, restarting forever, gives one steady turn per
        // second, and each frame sets the image's rotation directly.
        valueAnimator = ValueAnimator.ofFloat(0,360);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(1000);
        valueAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        valueAnimator.setRepeatMode(ObjectAnimator.RESTART);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                imageView.setRotation(value);
            }
        });
        valueAnimator.start();

    }



    public void updateWindow() {
        Window window = getWindow();
        if (window != null) {
            final WindowManager.LayoutParams lp = window.getAttributes();
            lp.windowAnimations = R.style.dialogWindowAnim;    // 进出场动画

            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            lp.x = 0;
            lp.y = 0;
            window.setBackgroundDrawable(new BitmapDrawable());
            window.setAttributes(lp);
        }
    }


    @Override
    public void dismiss() {
        handler.removeMessages(DIALOG_DISMISS);
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateWindow();

    }

    @Override
    protected void onStart() {
        super.onStart();
        updateWindow();

    }

    public void showDelay(Long millis) {
        super.show();
        // A null delay falls back to 5000 ms. Each call posts one more message, and pending
        // messages are cleared only by dismiss.
        handler.sendEmptyMessageDelayed(DIALOG_DISMISS,millis == null ? 5000 : millis);
    }


    @Override
    protected void onStop() {
        updateWindow();
        super.onStop();

    }

    public void setMessage(String message) {
        TextView textView = findViewById(R.id.textView);
        if (textView != null) {
            textView.setText(message);
        }
    }
    /**
     * Field initializers run before the constructor body assigns this, so it is non-null once
     * construction ends.
     */
    ValueAnimator valueAnimator;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This restarts the animation after a detach cancelled it, and the isStarted check avoids
        // a second start when the constructor's start is still running.
        if (valueAnimator != null && !valueAnimator.isStarted()) {
            valueAnimator.start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(valueAnimator!= null){
            valueAnimator.cancel();
        }
    }
}
