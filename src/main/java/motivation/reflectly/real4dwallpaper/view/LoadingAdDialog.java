/*
 * A non-cancelable dialog holding a Loading progress view, a close button that dismisses it, and
 * an optional message. Whether an ad is needed is decided once, at construction, from the purchase
 * state. That decision sets the window width: 80% of the screen width when an ad is needed, 50%
 * otherwise. updateWindow reapplies the width, centred gravity, the dialog animation and an empty
 * background on create, start and stop.
 */
package motivation.reflectly.real4dwallpaper.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;

public class LoadingAdDialog extends Dialog {

    public Loading loadingView;


    private boolean needAd;

    public LoadingAdDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_loading_ad);
        loadingView = (Loading) findViewById(R.id.loading);


        setCancelable(false);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Read only here, so a purchase made while the dialog exists does not change its width.
        needAd = !BusinessPayment.isPurchaseValid() && !BusinessPayment.isRemoveAd();

    }

    public void updateWindow() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.windowAnimations = android.R.style.Animation_Dialog;    // 进出场动画
            // On a 1080 px wide screen this gives 864 px with an ad and 540 px without one.
            if (needAd) {
                lp.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.8f);
            } else {
                lp.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.5f);
            }


            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            lp.x = 0;
            lp.y = 0;
            // An empty bitmap drawable replaces the default dialog background.
            window.setBackgroundDrawable(new BitmapDrawable());
            window.setAttributes(lp);
        }
    }

    @Override
    public void show() {
        super.show();
    }


    @Override
    public void dismiss() {
        // Any exception from dismissing is printed and not rethrown, so dismiss never throws to
        // its caller.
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


    @Override
    protected void onStop() {
        updateWindow();
        super.onStop();

    }

    public void setMessage(String message) {
        // Does nothing if the layout has no such view.
        TextView textView = findViewById(R.id.textView);
        if (textView != null) {
            textView.setText(message);
        }
    }

}
