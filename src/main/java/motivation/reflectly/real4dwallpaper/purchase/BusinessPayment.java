/*
 * Runs in-app billing for the app: it reads product definitions from a JSON config saved in
 * preferences, or from the built-in productJson, and wraps GooglePayment for buying, restoring and
 * querying products. init registers a listener so that each new or loaded purchase passes through
 * handlerConsumePurchase. That method matches the purchase against the diamond packs from
 * PurchaseRecordManager, consumes the order once per order id, and records a count equal to
 * quantity times the pack's count. Timed VIP access and ad-free access are stored as expiry
 * timestamps in preferences and compared with the clock. VIP access also counts a live
 * subscription.
 */
package motivation.reflectly.real4dwallpaper.purchase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.db.PurchaseRecordManager;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.view.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessPayment {

    /**
     * Built-in product config used when none is saved. "standard" is an array, while "remove_ad",
     * "two_step" and "redeem" are single objects, each with an id, price, period, trial price,
     * trial day count and a first-period price.
     */
    public static String productJson = "{\n" +
            "    \"standard\": [{\n" +
            "      \"id\": \"vip.week\",\n" +
            "      \"price\": \"$39.99\",\n" +
            "      \"period\": \"week\",\n" +
            "      \"trialPrice\":\"$0.09\",\n" +
            "      \"trialDayCount\":3,\n" +
            "\t  \"firstPeriodPrice\": \"\"\n" +
            "    }],\n" +
            "    \"remove_ad\": {\n" +
            "      \"id\": \"weekly.ads\",\n" +
            "      \"price\": \"$39.99\",\n" +
            "      \"period\": \"week\",\n" +
            "      \"trialPrice\": \"$0.99\",\n" +
            "      \"trialDayCount\":3,\n" +
            "\t  \"firstPeriodPrice\": \"\"\n" +
            "    },\n" +
            "\t\"two_step\": {\n" +
            "      \"id\": \"vip.week.b\",\n" +
            "      \"price\": \"$39.99\",\n" +
            "      \"period\": \"week\",\n" +
            "      \"trialPrice\": \"$0.49\",\n" +
            "      \"trialDayCount\":3,\n" +
            "      \"firstPeriodPrice\": \"\"\n" +
            "    },\n" +
            "    \"redeem\": {\n" +
            "      \"id\": \"vip.year\",\n" +
            "      \"price\": \"$99.99\",\n" +
            "      \"period\": \"year\",\n" +
            "      \"trialPrice\": \"$0.29\",\n" +
            "      \"trialDayCount\":3,\n" +
            "      \"firstPeriodPrice\": \"\"\n" +
            "    }\n" +
            "  }";

    /**
     * Saves the whole config under product_json and replaces any earlier one; a null config is
     * ignored, so the previous or built-in config stays in effect.
     */
    public static void setProductJson(JSONObject config) {
        if (config != null) {
            AppPreference.putString("product_json", config.toString());
        }

    }

    public static List<ProductInfo> getStandardProducts() {
        // The default argument covers a missing key and the isEmpty check covers a stored empty
        // string, so both cases fall back to the built-in JSON.
        String json = AppPreference.stringValue("product_json", productJson);
        if (TextUtils.isEmpty(json)) {
            json = BusinessPayment.productJson;
        }
        List<ProductInfo> productInfos = new ArrayList<>();

        try {
            // Each element of the standard array becomes one ProductInfo, kept in array order; on
            // any exception the error is logged and the items parsed before it are returned, which
            // can be an empty list.
            JSONArray array = new JSONObject(json).optJSONArray("standard");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                ProductInfo productInfo = ProductInfo.fromJson(object);
                productInfos.add(productInfo);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();

        }
        return productInfos;

    }

    /**
     * Uses the same config lookup and fallback as getStandardProducts but reads the single
     * remove_ad object; on an exception it returns a new default ProductInfo.
     */
    public static ProductInfo getRemoveAdProduct() {
        String json = AppPreference.stringValue("product_json", productJson);
        if (TextUtils.isEmpty(json)) {
            json = BusinessPayment.productJson;
        }

        try {
            JSONObject obj = new JSONObject(json).optJSONObject("remove_ad");
            ProductInfo productInfo = ProductInfo.fromJson(obj);
            return productInfo;
        } catch (Exception ignored) {
            ignored.printStackTrace();

        }
        return new ProductInfo();


    }

    /**
     * Reads the redeem object from the active config, with the same fallback and exception
     * handling as getRemoveAdProduct.
     */
    public static ProductInfo getRedeemProduct() {
        String json = AppPreference.stringValue("product_json", productJson);
        if (TextUtils.isEmpty(json)) {
            json = BusinessPayment.productJson;
        }

        try {
            JSONObject obj = new JSONObject(json).optJSONObject("redeem");
            ProductInfo productInfo = ProductInfo.fromJson(obj);
            return productInfo;
        } catch (Exception ignored) {
            ignored.printStackTrace();

        }
        return new ProductInfo();
    }

    /**
     * Reads the two_step object from the active config, with the same fallback and exception
     * handling as getRemoveAdProduct.
     */
    public static ProductInfo getTwoStepProduct() {
        String json = AppPreference.stringValue("product_json", productJson);
        if (TextUtils.isEmpty(json)) {
            json = BusinessPayment.productJson;
        }

        try {
            JSONObject obj = new JSONObject(json).optJSONObject("two_step");
            ProductInfo productInfo = ProductInfo.fromJson(obj);
            return productInfo;
        } catch (Exception ignored) {
            ignored.printStackTrace();

        }
        return new ProductInfo();
    }


    /**
     * Registers one listener on the GooglePayment singleton; freshly completed purchases and
     * purchases loaded from the store both go one at a time to handlerConsumePurchase, which
     * ignores products that are not consumable packs.
     */
    public static void init(Context context) {
        GooglePayment.getInstance().init(context, new GooglePayment.OnNewPurchaseListener() {
            @Override
            public void onNewPurchase(List<Purchase> purchases) {
                for (Purchase purchase : purchases) {
                    handlerConsumePurchase(purchase);
                }
            }

            @Override
            public void onLoadAllPurchase(List<Purchase> purchases) {
                for (Purchase purchase : purchases) {
                    handlerConsumePurchase(purchase);
                }
            }
        });
    }

    /**
     * Stores the purchase and its computed count through PurchaseRecordManager.
     */
    private static void addHandledConsume(Purchase purchase, int count) {
        PurchaseRecordManager.insertPurchase(purchase, count);
    }


    public static void handlerConsumePurchase(Purchase purchase) {
        // Only purchases whose product id maps to a configured consumable pack go further;
        // subscriptions and other products return here untouched.
        if (!isConsumeProduct(purchase)) {
            return;
        }
        // The purchase is consumed and credited only when checkOrder reports false for this order
        // id, so an order that arrives again through a reload or restore is not counted twice.
        PurchaseRecordManager.checkOrder(purchase.getOrderId(), new CommonResultCallback<Boolean>() {
            @Override
            public void onResult(Exception e, Boolean aBoolean) {
                if (!aBoolean) {
                    GooglePayment.getInstance().consumePurchase(purchase, new GooglePayment.ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(int status, Boolean aBoolean) {
                            handler();
                            EventSend.event("handler_purchase_success");
                        }

                        @Override
                        public void onError(int status, Exception e) {
                            // The grant is recorded on a failed consume as well as a successful
                            // one; only the analytics event differs.
                            handler();
                            EventSend.event("handler_purchase_fail");
                        }

                        private void handler() {
                            try {
                                List<ConsumePurchaseInfo> infos = getConsumeProductInfoWithPurchase(purchase);
                                for (ConsumePurchaseInfo info : infos) {
                                    // Writes one record per matching pack, worth quantity times
                                    // the pack's count; for example, quantity 2 of a pack with
                                    // count 100 records 200.
                                    int count = purchase.getQuantity() * info.getCount();
                                    addHandledConsume(purchase, count);
                                }
                                if (infos != null && infos.size() > 0) {
                                }
                            } catch (Exception ignored) {
                                ignored.printStackTrace();

                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Passes the query straight to GooglePayment; ConsumePurchaseInfo calls it to fetch store
     * details for a pack.
     */
    public static void querySkuDetails(String productId, GooglePayment.ResultCallback<ProductDetails> callback) {
        GooglePayment.getInstance().querySkuDetails(productId, callback);
    }

    /**
     * Maps a purchase to the configured packs it contains and skips ids with no matching pack, so
     * the list may be empty but is never null.
     */
    private static List<ConsumePurchaseInfo> getConsumeProductInfoWithPurchase(Purchase mPurchase) {
        List<ConsumePurchaseInfo> infos = new ArrayList<>();
        List<String> productIds = mPurchase.getProducts();
        if (productIds != null && productIds.size() > 0) {

            for (String productId : productIds) {
                ConsumePurchaseInfo info = getConsumePurchaseInfo(productId);
                if (info != null) {
                    infos.add(info);
                }
            }
        } else {
            // When the purchase lists no product ids, the id is taken from the account's profile
            // identifier and decoded from Base64 with the same flags pay uses to encode the
            // product id.
            AccountIdentifiers identifiers = mPurchase.getAccountIdentifiers();
            if (identifiers != null) {
                String productIdBase = identifiers.getObfuscatedProfileId();
                if (productIdBase != null) {
                    byte[] data = Base64.decode(productIdBase, Base64.NO_PADDING | Base64.NO_WRAP);
                    String productId = new String(data, StandardCharsets.UTF_8);
                    ConsumePurchaseInfo info = getConsumePurchaseInfo(productId);
                    if (info != null) {
                        infos.add(info);
                    }
                }
            }
        }
        return infos;
    }

    public static ConsumePurchaseInfo getConsumePurchaseInfo(String productId) {
        // Linear search over the configured diamond packs that returns the first one with an equal
        // product id, or null when none matches.
        List<ConsumePurchaseInfo> products = PurchaseRecordManager.getDiamondPurchases();
        for (ConsumePurchaseInfo info : products) {
            if (TextUtils.equals(productId, info.getProductId())) {
                return info;
            }
        }
        return null;
    }


    /**
     * 判断购买的是不是消费的礼包
     */
    public static boolean isConsumeProduct(Purchase purchase) {
        // Uses the same id-to-pack mapping that handler later credits, so the check and the
        // credited packs agree.
        List<ConsumePurchaseInfo> infos = getConsumeProductInfoWithPurchase(purchase);
        return infos != null && infos.size() > 0;
    }

    public static void pay(Activity activity, String productId, GooglePayment.ResultCallback<Boolean> callback) {
        // The loading dialog is shown before the flow starts and is dismissed on the main thread
        // in both outcomes.
        LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        // The user id and product id are sent as unpadded, unwrapped Base64, and any value of 64
        // or more encoded characters is replaced by null; a 47-byte id encodes to 63 characters
        // and is kept, while a 48-byte id gives 64 and is dropped.
        String userId = Base64.encodeToString(UserData.share().getUserId().getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING | Base64.NO_WRAP);
        String productIdBase = Base64.encodeToString(productId.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING | Base64.NO_WRAP);
        userId = userId.length() >= 64 ? null : userId;
        productIdBase = productIdBase.length() >= 64 ? null : productIdBase;
        GooglePayment.getInstance().launchBillingFlow(activity, productId, userId, productIdBase, new GooglePayment.ResultCallback<List<Purchase>>() {
            @Override
            public void onSuccess(int status, List<Purchase> purchases) {
                // The dialog dismissal, the caller's callback and the events are posted to the
                // main looper rather than run on the billing callback's thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A failed dismissal is logged and swallowed, so the callback and
                            // events still run.
                            loadingDialog.dismiss();
                        } catch (Exception ignored) {
                            ignored.printStackTrace();

                        }
                        if (callback != null) {
                            // The callback gets true only when at least one purchase came back.
                            callback.onSuccess(status, purchases != null && purchases.size() > 0);
                        }
                        EventSend.event("purchase_success");
                        // PurchaseEvent subscribers are notified after every successful flow,
                        // whether or not any purchase was returned.
                        EventBus.getDefault().post(new PurchaseEvent());
                    }
                });

            }

            @Override
            public void onError(int status, Exception e) {
                // The failure event is logged at once on the callback's thread, before the UI work
                // is posted.
                EventSend.event("purchase_fail");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            loadingDialog.dismiss();
                        } catch (Exception ignored) {
                            ignored.printStackTrace();

                        }
                        if (callback != null) {
                            callback.onError(status, e);
                        }
                        if (e != null) {
                            // A toast with the error's localized message appears only when an
                            // exception was supplied.
                            Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                });


            }
        });
    }

    public static void restore(Activity activity, GooglePayment.ResultCallback<Boolean> callback) {
        // Runs consumable handling again for every purchase the store reports, then tells the
        // caller whether any exist; unlike in pay, the callback and toast here are not posted to
        // the main looper.
        GooglePayment.getInstance().queryAllPurchases(new GooglePayment.ResultCallback<List<Purchase>>() {
            @Override
            public void onSuccess(int status, List<Purchase> purchases) {
                for (Purchase purchase : purchases) {

                    handlerConsumePurchase(purchase);

                }
                if (callback != null) {
                    callback.onSuccess(status, purchases != null && purchases.size() > 0);
                }
                EventBus.getDefault().post(new PurchaseEvent());


            }

            @Override
            public void onError(int status, Exception e) {
                if (callback != null) {
                    callback.onError(status, e);
                }
                if (e != null) {
                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                }


            }
        });
    }

    /**
     * Extends VIP expiry by whole days, first resetting an unset or past expiry to now so days
     * count from today; with 2 days left, adding 3 sets the expiry 5 days ahead.
     */
    public static void addVipDayCount(int day) {
        long limitTime = AppPreference.longValue("vip_limit_time", 0);
        if (limitTime < System.currentTimeMillis()) {
            limitTime = System.currentTimeMillis();
        }
        // The 24L makes the product a long, so 30 days gives 2,592,000,000 ms without overflowing
        // int.
        limitTime += day * 24L * 60L * 60 * 1000;
        AppPreference.putLong("vip_limit_time", limitTime);

    }


    /**
     * Uses the same extension rule as addVipDayCount, on the separate ad_limit_time key.
     */
    public static void addRemoveDayCount(int day) {
        long limitTime = AppPreference.longValue("ad_limit_time", 0);
        if (limitTime < System.currentTimeMillis()) {
            limitTime = System.currentTimeMillis();
        }
        limitTime += day * 24L * 60L * 60 * 1000;
        AppPreference.putLong("ad_limit_time", limitTime);
    }


    public static boolean isRemoveAd() {
        // Returns true only while the stored expiry is in the future; an unset key reads as 0,
        // which gives false.
        long limitTime = AppPreference.longValue("ad_limit_time", 0);
        return System.currentTimeMillis() < limitTime;
    }


    public static boolean isRealPurchaseValid() {
        // Reflects only the subscription state held by GooglePayment and ignores granted days.
        return GooglePayment.getInstance().isSubscribed();
    }


    public static boolean isPurchaseValid() {
        // An unexpired VIP day grant returns true without consulting the subscription.
        long limitTime = AppPreference.longValue("vip_limit_time", 0);
        if (System.currentTimeMillis() < limitTime) {
            return true;
        }
        return isRealPurchaseValid();

    }


    /**
     * Empty marker posted on the default EventBus after a successful pay or restore.
     */
    public static class PurchaseEvent {

    }
}
