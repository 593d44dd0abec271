/*
 * Shows a small dialog, 68% of the screen width, whose ok button dismisses it; LotteryDialog opens
 * it after a spin lands on a value that is not positive.
 */
package motivation.reflectly.real4dwallpaper.diamond;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import motivation.reflectly.real4dwallpaper.R;

public class LotteryThanksDialog extends Dialog {
    public LotteryThanksDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dialog_lottery_thanks);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int)(Resources.getSystem().getDisplayMetrics().widthPixels * 0.68f);
        lp.windowAnimations = android.R.style.Animation_Dialog;
        // The empty drawable keeps the default window background from showing around the layout.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        getWindow().setAttributes(lp);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

}
