/*
 * Builds a rounded white card in code, with a title, a price line, a full-width buy button and a
 * cancel link, inside a transparent window 85% of the screen width. The texts come from the redeem
 * product right away and are written again when its product details arrive. The buy button starts
 * a payment on the topmost activity, and both payment outcomes close the dialog.
 */
package motivation.reflectly.real4dwallpaper.unlock;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.purchase.GooglePayment;
import motivation.reflectly.real4dwallpaper.purchase.ProductInfo;

/**
 * Second offer of the first-run guide, shown when the guide's purchase fails or the user backs
 * out of it. It offers the "redeem" product of the product config (a yearly plan with its own
 * trial) with one buy button and a cancel. A purchase, a failed purchase, cancel and back all
 * close the dialog, and GuideActivity goes on to MainActivity from its dismiss listener.
 */
public class RecommendDialog extends Dialog {

    public RecommendDialog(Context context) {
        super(context);
        // The no-title feature has to be requested before setContentView below, because Android
        // refuses window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Dialog sizes below are dp multiplied by density and truncated to int; at density 3 the
        // 24 dp padding becomes 72 px.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (24 * density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // The bottom padding is 12 dp rather than 24, and the cancel link's own 4 dp bottom
        // padding adds to it.
        content.setPadding(padding, padding, padding, (int) (12 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(12 * density);
        content.setBackground(background);

        // Title, price and buy are final because the refresh Runnable and the click listener
        // capture them.
        final TextView title = new TextView(context);
        title.setTextColor(0xFF222222);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        final TextView price = new TextView(context);
        price.setTextColor(0xFF555555);
        price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        price.setGravity(Gravity.CENTER);
        price.setPadding(0, (int) (12 * density), 0, (int) (20 * density));
        content.addView(price);

        final TextView buy = new TextView(context);
        buy.setTextColor(Color.WHITE);
        buy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        buy.setTypeface(Typeface.DEFAULT_BOLD);
        buy.setGravity(Gravity.CENTER);
        buy.setPadding(padding, (int) (12 * density), padding, (int) (12 * density));
        GradientDrawable buyBackground = new GradientDrawable();
        buyBackground.setColor(0xFF6621F9);
        buyBackground.setCornerRadius(24 * density);
        buy.setBackground(buyBackground);
        // MATCH_PARENT stretches the buy button across the card inside its 24 dp side padding,
        // while the text stays centred by gravity.
        content.addView(buy, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView cancel = new TextView(context);
        cancel.setText(R.string.button_cancel);
        cancel.setTextColor(0xFF888888);
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, (int) (12 * density), 0, (int) (4 * density));
        content.addView(cancel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(content);
        Window window = getWindow();
        // A transparent window background lets the card's 12 dp rounded corners show instead of
        // the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 85% of the screen width.
        window.setLayout((int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.85f),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The cached offer shows at once and is replaced when the store's product details arrive.
        final ProductInfo productInfo = BusinessPayment.getRedeemProduct();
        // These three setters are repeated in the Runnable below, so any change to how the offer
        // is shown has to be made in both places; guide_9 is a format string that takes the offer
        // description.
        title.setText(productInfo.getOfferTitle());
        price.setText(context.getString(R.string.guide_9, productInfo.getOfferDesc()));
        buy.setText(productInfo.getButton());
        productInfo.updateProductDetails(new Runnable() {
            @Override
            public void run() {
                title.setText(productInfo.getOfferTitle());
                // This uses the dialog's getContext() because the constructor parameter is not
                // final and cannot be captured here.
                price.setText(getContext().getString(R.string.guide_9, productInfo.getOfferDesc()));
                buy.setText(productInfo.getButton());
            }
        });

        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payment runs against ActivityManager's top activity, not against the
                // dialog's context, and the product id picks the redeem plan.
                BusinessPayment.pay(ActivityManager.getManager().getTopActivity(), productInfo.getProductId(), new GooglePayment.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(int code, Boolean data) {
                        dismiss();
                    }

                    @Override
                    public void onError(int code, Exception e) {
                        // The code and exception are not read here, so a failed payment closes the
                        // dialog the same way a successful one does.
                        dismiss();
                    }
                });
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses and starts no payment.
                dismiss();
            }
        });
    }
}
