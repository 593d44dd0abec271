/*
 * Shows a dialog that lists diamond packs for purchase, plus a button that opens the free diamond
 * task dialog. Pack data comes from PurchaseRecordManager. Rows are built only after an
 * asynchronous check reports whether the user has a recharge record. That flag decides whether the
 * gift badge shows and whether the gift is credited on purchase. Each row refreshes its gift and
 * price when product details arrive, and a successful payment opens NewRewardDialog with the
 * credited count.
 */
package motivation.reflectly.real4dwallpaper.unlock;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.db.PurchaseRecordManager;
import motivation.reflectly.real4dwallpaper.diamond.DiamondTaskDialog;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.purchase.ConsumePurchaseInfo;
import motivation.reflectly.real4dwallpaper.purchase.GooglePayment;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;

public class GetTokenDialog extends Dialog {


    public GetTokenDialog(final Context context) {
        super(context);
        setContentView(R.layout.dialog_get_token);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // 75% of the device-wide screen width from system metrics, e.g. 810 px on a 1080 px wide
        // display.
        params.width = (int) (0.75f * Resources.getSystem().getDisplayMetrics().widthPixels);
        params.windowAnimations = android.R.style.Animation_Dialog;
        // An empty BitmapDrawable draws nothing, so only the layout's own backgrounds are visible.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        getWindow().setAttributes(params);

        findViewById(R.id.get_free).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DiamondTaskDialog dialog = new DiamondTaskDialog(context);
                dialog.show();
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The list is read once, before the asynchronous check; if it is null, updateItems returns
        // early and the container keeps its layout contents.
        final List<ConsumePurchaseInfo> purchases = PurchaseRecordManager.getDiamondPurchases();
        PurchaseRecordManager.checkHasRechargeRecord(new CommonResultCallback<Boolean>() {
            @Override
            public void onResult(Exception error, Boolean hasConsumeOrder) {
                updateItems(context, purchases, (LinearLayout) findViewById(R.id.items), hasConsumeOrder);
            }
        });
    }

    /**
     * Rebuilds linearLayout with one inflated row per pack and wires each row to a purchase. It
     * touches views and starts animators, so it belongs on the UI thread.
     */
    public static void updateItems(final Context context, List<ConsumePurchaseInfo> purchases, LinearLayout linearLayout, boolean hasConsumeOrder) {
        if (purchases == null) {
            return;
        }

        // Clearing first keeps repeated calls from stacking duplicate rows.
        linearLayout.removeAllViews();

        for (final ConsumePurchaseInfo info : purchases) {
            View view = View.inflate(context, R.layout.item_dialog_get_token, null);
            final TextView diamond = view.findViewById(R.id.diamond);
            final TextView price = view.findViewById(R.id.price);
            final TextView gift = view.findViewById(R.id.gift);
            final View giftLayout = view.findViewById(R.id.gift_layout);
            final TextView totalCount = view.findViewById(R.id.total_count);
            // The badge shows only for users without a recharge record and only for packs with a
            // nonzero gift; INVISIBLE keeps its space reserved in the row.
            giftLayout.setVisibility(!hasConsumeOrder && info.getGift() != 0 ? View.VISIBLE : View.INVISIBLE);

            if (hasConsumeOrder || info.getGift() != 0) {
                totalCount.setText(info.getCount() + info.getGift() + "");
            } else {
                totalCount.setText(info.getCount() + "");
            }
            diamond.setText(info.getCount() + "");
            gift.setText("+" + info.getGift());
            price.setText(info.getPrice());

            // The texts set above use whatever the info holds now; this runnable rewrites gift and
            // price once product details are updated.
            info.updateProductDetails(new Runnable() {
                @Override
                public void run() {
                    gift.setText("+" + info.getGift());
                    price.setText(info.getPrice());
                }
            });
            linearLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ValueAnimator animator = ValueAnimator.ofFloat(1, 1.2f, 1);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    giftLayout.setScaleX(value);
                    giftLayout.setScaleY(value);
                }
            });
            animator.setInterpolator(new BounceInterpolator());
            animator.setDuration(400 * 4);
            // The row was just added, so the child count is its 1-based position: the first badge
            // waits 500 ms, the second 1000 ms, and so on. Each then bounces from 1 to 1.2 and
            // back over 1600 ms.
            animator.setStartDelay(linearLayout.getChildCount() * 500);
            animator.start();

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The payment is tied to whichever activity is on top when the row is tapped,
                    // not to the dialog's context.
                    BusinessPayment.pay(ActivityManager.getManager().getTopActivity(), info.getProductId(), new GooglePayment.ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(int code, Boolean data) {
                            int count = info.getCount();
                            // Without a recharge record, the gift is added to the shown count and
                            // stored as a gift record; e.g. 100 diamonds with a 20 gift shows 120.
                            // With a record, only the base 100 is shown.
                            if (!hasConsumeOrder) {
                                count += info.getGift();

                                PurchaseRecordManager.insertGift(1, info.getGift(), context.getString(R.string.diamond_23));
                            }
                            NewRewardDialog.showDiamond(context, count, null);
                        }

                        @Override
                        public void onError(int code, Exception e) {

                        }
                    });
                }
            });
        }
    }
}
