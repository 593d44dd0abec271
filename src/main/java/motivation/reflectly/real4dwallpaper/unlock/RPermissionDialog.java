/*
 * Shows a non-cancelable two-step dialog. The first button requests external storage permission;
 * the second buys BusinessPayment's two-step product. Button enablement carries the step: with the
 * permission already held, step one starts checked and step two is enabled, otherwise only step
 * one is active until its request reports back. The price text shows the product's offer
 * description and refreshes when details arrive. The payment callback closes the dialog.
 */
package motivation.reflectly.real4dwallpaper.unlock;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.purchase.GooglePayment;
import motivation.reflectly.real4dwallpaper.purchase.ProductInfo;
import motivation.reflectly.real4dwallpaper.utils.PermissionUtils;

public class RPermissionDialog extends Dialog {


    public RPermissionDialog(final Context context) {
        super(context);
        setContentView(R.layout.dialog_r_permission);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // 89% of the device-wide screen width, e.g. 961 px on a 1080 px wide display; the height
        // wraps the content.
        params.width = (int) (0.89f * Resources.getSystem().getDisplayMetrics().widthPixels);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.windowAnimations = android.R.style.Animation_Dialog;
        params.gravity = Gravity.CENTER;
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        getWindow().setAttributes(params);
        // Back presses and outside taps do not close it; in this code only the payment callbacks
        // call dismiss.
        setCancelable(false);

        final ImageView imageView = (ImageView) findViewById(R.id.imageView);
        final View button1 = findViewById(R.id.button1);
        final View button2 = findViewById(R.id.button2);
        final View button1Checked = findViewById(R.id.button1_checked);
        final View button2Checked = findViewById(R.id.button2_checked);
        final TextView price = findViewById(R.id.textView14);
        final ProductInfo productInfo = BusinessPayment.getTwoStepProduct();
        price.setText(productInfo.getOfferDesc());
        productInfo.updateProductDetails(new Runnable() {
            @Override
            public void run() {
                price.setText(productInfo.getOfferDesc());
            }
        });

        boolean hasStoragePermission = PermissionUtils.hasStoragePermission(context);
        // At start the steps are exclusive: holding the permission disables step one and enables
        // step two, and lacking it does the reverse.
        button1.setEnabled(!hasStoragePermission);
        if (hasStoragePermission) {
            button2.setEnabled(true);
        } else {
            button2.setEnabled(false);
        }
        imageView.setImageResource(R.drawable.image_r_permission_1);
        // A disabled first button means its step is done, so its check mark shows; step two's mark
        // starts hidden and is never shown here.
        button1Checked.setVisibility(button1.isEnabled() ? View.GONE : View.VISIBLE);
        button2Checked.setVisibility(View.GONE);

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enabled state doubles as step state, so taps on a finished step are ignored.
                if (!button1.isEnabled()) {
                    return;
                }
                // Sets the manager's next-splash-ad-ignore flag before leaving for the system
                // permission request.
                ActivityManager.getManager().setNextSplashAdIgnore(true);
                PermissionUtils.requestExternalStorage(new PermissionUtils.RequestResult() {
                    @Override
                    public void onResult(boolean granted) {
                        // When the request reports back, step one is marked done, step two is
                        // unlocked and the artwork switches to the second image.
                        button1.setEnabled(false);
                        button2.setEnabled(true);
                        button1Checked.setVisibility(button1.isEnabled() ? View.GONE : View.VISIBLE);
                        button2Checked.setVisibility(View.GONE);
                        imageView.setImageResource(R.drawable.image_r_permission_2);
                    }
                });
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!button2.isEnabled()) {
                    return;
                }

                // Payment runs against the current top activity. Success and failure both close
                // the dialog, and the failure path swallows anything dismiss throws.
                BusinessPayment.pay(ActivityManager.getManager().getTopActivity(), productInfo.getProductId(), new GooglePayment.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(int code, Boolean data) {
                        dismiss();
                    }

                    @Override
                    public void onError(int code, Exception e) {
                        try {
                            dismiss();
                        } catch (Exception e1) {

                        }
                    }
                });
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // The same flag is set on every show, in addition to the permission tap above.
        ActivityManager.getManager().setNextSplashAdIgnore(true);
    }

}
