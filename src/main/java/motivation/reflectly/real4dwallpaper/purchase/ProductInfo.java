/*
 * Models one purchasable product and turns its pricing into display text for a subscription
 * screen. Prices, period and trial length come either from local fields (constructors, fromJson,
 * setters) or from a Play Billing ProductDetails fetched by updateProductDetails through
 * BusinessPayment.querySkuDetails. Once those details are cached, their pricing phases take
 * precedence over the local fields. getType classifies the offer from the first pricing phase of
 * the first subscription offer. getButton, getOfferTitle and getOfferDesc branch on that type and
 * combine the first-phase price, the trial length in days and the last phase's regular price.
 * Until updateProductDetails has stored details, every getter falls back to the locally configured
 * values.
 */
package motivation.reflectly.real4dwallpaper.purchase;

import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;

import org.json.JSONObject;

public class ProductInfo {
    public static final int TYPE_FREE_TRIAL = 0;//免费
    public static final int TYPE_TRIAL = 1;//有一个试用新一次购买，new user price
    public static final int TYPE_FIRST_PERIOD_DIS = 2;//有多阶段那种
    public static final int TYPE_NORMAL = 3;//正常

    /**
     * Sample weekly product in ProductDetails JSON form, the kind of string createTestDetails
     * hands to that class's constructor. Its first offer starts with one weekly cycle at 90000
     * micros with recurrenceMode 2 (finite), then 9990000 micros per week. With period "week",
     * getType would see a non-zero, finite first phase whose unit W matches the period, giving
     * TYPE_FIRST_PERIOD_DIS.
     */
    public static final String firstWeek = "{\n" +
            "\t\"productId\": \"vip.week\",\n" +
            "\t\"type\": \"subs\",\n" +
            "\t\"title\": \"Best Offer Ever (Feeling - Just feel it)\",\n" +
            "\t\"name\": \"Best Offer Ever\",\n" +
            "\t\"description\": \"All Content Available\",\n" +
            "\t\"localizedIn\": [\"en-US\", \"zh-CN\"],\n" +
            "\t\"skuDetailsToken\": \"AEuhp4IlnWN4qQZcM4W8Lj8ureASC3gze2EqW2J1f8GzOVIjcJHJ3zqrogfi6pFIrMqr\",\n" +
            "\t\"subscriptionOfferDetails\": [{\n" +
            "\t\t\"offerIdToken\": \"AUj\\/Yhjtw+uleLWHZPJYaWwSG3VQFBt9mUp09MqRVazEse4dXMdeWDjrqzc8e4oSDxWHv5fhej0OvimGH6xgUK5WfT5zFH+Mt46IBICRnMVruzG8PbAjisTwcJgbiak=\",\n" +
            "\t\t\"basePlanId\": \"week\",\n" +
            "\t\t\"offerId\": \"week3dayfree\",\n" +
            "\t\t\"pricingPhases\": [{\n" +
            "\t\t\t\"priceAmountMicros\": 90000,\n" +
            "\t\t\t\"priceCurrencyCode\": \"USD\",\n" +
            "\t\t\t\"formattedPrice\": \"$0.09\",\n" +
            "\t\t\t\"billingPeriod\": \"P1W\",\n" +
            "\t\t\t\"recurrenceMode\": 2,\n" +
            "\t\t\t\"billingCycleCount\": 1\n" +
            "\t\t}, {\n" +
            "\t\t\t\"priceAmountMicros\": 9990000,\n" +
            "\t\t\t\"priceCurrencyCode\": \"USD\",\n" +
            "\t\t\t\"formattedPrice\": \"$9.99\",\n" +
            "\t\t\t\"billingPeriod\": \"P1W\",\n" +
            "\t\t\t\"recurrenceMode\": 1\n" +
            "\t\t}],\n" +
            "\t\t\"offerTags\": []\n" +
            "\t}, {\n" +
            "\t\t\"offerIdToken\": \"AUj\\/Yhjmrl01wUWwDFD72Zv3gOYZDZWvR1m4hwZfmQJ411azP5baaWgwDcUV10MslCT3QW42Ba\\/eKh7su4HhIBOmYBdl7Xn9DZ+V+TgtvcHvw9s=\",\n" +
            "\t\t\"basePlanId\": \"week\",\n" +
            "\t\t\"pricingPhases\": [{\n" +
            "\t\t\t\"priceAmountMicros\": 9990000,\n" +
            "\t\t\t\"priceCurrencyCode\": \"USD\",\n" +
            "\t\t\t\"formattedPrice\": \"$9.99\",\n" +
            "\t\t\t\"billingPeriod\": \"P1W\",\n" +
            "\t\t\t\"recurrenceMode\": 1\n" +
            "\t\t}],\n" +
            "\t\t\"offerTags\": []\n" +
            "\t}]\n" +
            "}";

    /**
     * Sample monthly product in the same JSON shape. Its first phase is one P1W cycle at 110000
     * micros, finite. With period "month", the unit W does not match, so getType would give
     * TYPE_TRIAL rather than TYPE_FIRST_PERIOD_DIS; getTrialNumber would report 7 days.
     */
    public static final String firstWeekAfterMonth = "{\n" +
            "\t\"productId\": \"vip.month\",\n" +
            "\t\"type\": \"subs\",\n" +
            "\t\"title\": \"Feeling Premium Monthly (Feeling - Just feel it)\",\n" +
            "\t\"name\": \"Feeling Premium Monthly\",\n" +
            "\t\"description\": \"Feeling Premium Monthly\",\n" +
            "\t\"localizedIn\": [\"en-US\", \"zh-CN\"],\n" +
            "\t\"skuDetailsToken\": \"AEuhp4LyU_8zei7yJo9lskJ7_UncGChkINCDW3p7s9ArMs4l-Spl4sOk9TF6Fp82K8xP\",\n" +
            "\t\"subscriptionOfferDetails\": [{\n" +
            "\t\t\"offerIdToken\": \"AUj\\/YhillmgO48vkHeF8VLn8VtJyG+36wEp1xxjxM\\/h0goXZDd+0rvzE+Cf9paV1IRHnpar1Z609unLXBHeaQOqG15H35civHgcLq+HUamoC8dDcm3rgxqqJzJB8nV7f\",\n" +
            "\t\t\"basePlanId\": \"month\",\n" +
            "\t\t\"offerId\": \"free3day\",\n" +
            "\t\t\"pricingPhases\": [{\n" +
            "\t\t\t\"priceAmountMicros\": 110000,\n" +
            "\t\t\t\"priceCurrencyCode\": \"USD\",\n" +
            "\t\t\t\"formattedPrice\": \"$0.11\",\n" +
            "\t\t\t\"billingPeriod\": \"P1W\",\n" +
            "\t\t\t\"recurrenceMode\": 2,\n" +
            "\t\t\t\"billingCycleCount\": 1\n" +
            "\t\t}, {\n" +
            "\t\t\t\"priceAmountMicros\": 39990000,\n" +
            "\t\t\t\"priceCurrencyCode\": \"USD\",\n" +
            "\t\t\t\"formattedPrice\": \"$39.99\",\n" +
            "\t\t\t\"billingPeriod\": \"P1M\",\n" +
            "\t\t\t\"recurrenceMode\": 1\n" +
            "\t\t}],\n" +
            "\t\t\"offerTags\": []\n" +
            "\t}, {\n" +
            "\t\t\"offerIdToken\": \"AUj\\/YhilFrb7FlmgANe+QWKU3uLcmJmV2TOB9e7OKEmmcPeU+6i8G0tyl\\/Spgi4Hi2HmTUU\\/9ZbLov3Lte99nIZ2lFsBzw0LeV0hPHsZ7noxhLE=\",\n" +
            "\t\t\"basePlanId\": \"month\",\n" +
            "\t\t\"pricingPhases\": [{\n" +
            "\t\t\t\"priceAmountMicros\": 39990000,\n" +
            "\t\t\t\"priceCurrencyCode\": \"USD\",\n" +
            "\t\t\t\"formattedPrice\": \"$39.99\",\n" +
            "\t\t\t\"billingPeriod\": \"P1M\",\n" +
            "\t\t\t\"recurrenceMode\": 1\n" +
            "\t\t}],\n" +
            "\t\t\"offerTags\": []\n" +
            "\t}]\n" +
            "}";


    /**
     * Sample with a zero-priced first phase (P3D). getType checks the price before the recurrence
     * mode, so this gives TYPE_FREE_TRIAL and getTrialNumber gives 3. getPrice reads the last
     * phase of the last offer, "₹499.00".
     */
    public static final String freeJson = "{\n" +
            "\t\"productId\": \"vip.week\",\n" +
            "\t\"type\": \"subs\",\n" +
            "\t\"title\": \"Try it all for free (Feeling - Just feel it)\",\n" +
            "\t\"name\": \"Try it all for free\",\n" +
            "\t\"description\": \"All Content Available\",\n" +
            "\t\"localizedIn\": [\"en-US\", \"zh-CN\"],\n" +
            "\t\"skuDetailsToken\": \"AEuhp4L1Pzh6_wzPbcWKiJe22ZiP_ihfj8aQgLXELfSBLB9N8yAyOeXrASALmD_WBJO6\",\n" +
            "\t\"subscriptionOfferDetails\": [{\n" +
            "\t\t\"offerIdToken\": \"AUj\\/Yhj313Gab17WWEQyk0roJJo9puR4cILZYwMgJZPR\\/cOS3AhWLE72IFM\\/9ekIfNmied7qhzlHNSiQHAPAfVRZJsJlyqlvY5Nek\\/T+OWfAXjOFVQArMlOiTksy3ew=\",\n" +
            "\t\t\"basePlanId\": \"week\",\n" +
            "\t\t\"offerId\": \"week3dayfree\",\n" +
            "\t\t\"pricingPhases\": [{\n" +
            "\t\t\t\"priceAmountMicros\": 0,\n" +
            "\t\t\t\"priceCurrencyCode\": \"INR\",\n" +
            "\t\t\t\"formattedPrice\": \"Free\",\n" +
            "\t\t\t\"billingPeriod\": \"P3D\",\n" +
            "\t\t\t\"recurrenceMode\": 2,\n" +
            "\t\t\t\"billingCycleCount\": 1\n" +
            "\t\t}, {\n" +
            "\t\t\t\"priceAmountMicros\": 499000000,\n" +
            "\t\t\t\"priceCurrencyCode\": \"INR\",\n" +
            "\t\t\t\"formattedPrice\": \"₹499.00\",\n" +
            "\t\t\t\"billingPeriod\": \"P1W\",\n" +
            "\t\t\t\"recurrenceMode\": 1\n" +
            "\t\t}],\n" +
            "\t\t\"offerTags\": []\n" +
            "\t}, {\n" +
            "\t\t\"offerIdToken\": \"AUj\\/YhgT7terjGUA1Hk0AVf2w7F7XZ+vkjl27pSAA3HurChFggNC7mHDOjpqv\\/mI9pEg+O3ozAZ6ScQiFWIj9eVMhawSyULtIGARKbyfvJBxe1s=\",\n" +
            "\t\t\"basePlanId\": \"week\",\n" +
            "\t\t\"pricingPhases\": [{\n" +
            "\t\t\t\"priceAmountMicros\": 499000000,\n" +
            "\t\t\t\"priceCurrencyCode\": \"INR\",\n" +
            "\t\t\t\"formattedPrice\": \"₹499.00\",\n" +
            "\t\t\t\"billingPeriod\": \"P1W\",\n" +
            "\t\t\t\"recurrenceMode\": 1\n" +
            "\t\t}],\n" +
            "\t\t\"offerTags\": []\n" +
            "\t}]\n" +
            "}";

    /**
     * Sample with a paid three-day first phase (990000 micros, finite). D never matches a period,
     * so getType gives TYPE_TRIAL. getOfferTitle would read "US$0.99 for a 3-day trial".
     */
    public static final String trialJson = "{\n" +
            "\t\"productId\": \"vip.week.b\",\n" +
            "\t\"type\": \"subs\",\n" +
            "\t\"title\": \"Feeling Premium Weekly (Feeling - Just feel it)\",\n" +
            "\t\"name\": \"Feeling Premium Weekly\",\n" +
            "\t\"localizedIn\": [\"en-US\"],\n" +
            "\t\"skuDetailsToken\": \"AEuhp4LLsTeTCfl0tLV8wYv0dppbP1B2l30hnhD6-8mKzT41t4gsuy1ivowYPxLRdUPv\",\n" +
            "\t\"subscriptionOfferDetails\": [{\n" +
            "\t\t\"offerIdToken\": \"AUj\\/Yhi39xBlxEIv4Zo4OiRo6k6GPcTTuO+FVnqMsmxcLsjdPRnxBk9ZPR2IwMumO0KzCYRjjv+AFDLBRqcNJg7P0fUoszn8T2HpADQ8I3y3i9Y5fHCgDVPK1o6J\",\n" +
            "\t\t\"basePlanId\": \"vip-week-b\",\n" +
            "\t\t\"offerId\": \"vip-week-b\",\n" +
            "\t\t\"pricingPhases\": [{\n" +
            "\t\t\t\"priceAmountMicros\": 990000,\n" +
            "\t\t\t\"priceCurrencyCode\": \"USD\",\n" +
            "\t\t\t\"formattedPrice\": \"US$0.99\",\n" +
            "\t\t\t\"billingPeriod\": \"P3D\",\n" +
            "\t\t\t\"recurrenceMode\": 2,\n" +
            "\t\t\t\"billingCycleCount\": 1\n" +
            "\t\t}, {\n" +
            "\t\t\t\"priceAmountMicros\": 9990000,\n" +
            "\t\t\t\"priceCurrencyCode\": \"USD\",\n" +
            "\t\t\t\"formattedPrice\": \"US$9.99\",\n" +
            "\t\t\t\"billingPeriod\": \"P1W\",\n" +
            "\t\t\t\"recurrenceMode\": 1\n" +
            "\t\t}],\n" +
            "\t\t\"offerTags\": []\n" +
            "\t}, {\n" +
            "\t\t\"offerIdToken\": \"AUj\\/YhgT69IsJIq0PFCrvp3Tdd8tmjnrNSlfPVp0IGp4D1Qg03Qd2E+YfNSWgPZNBuSD8iUa+UVMdJwdiOi3IP4qNuHX+YbaBFYL9VABXnQC6k2uvtEc\\/zaBIQ==\",\n" +
            "\t\t\"basePlanId\": \"vip-week-b\",\n" +
            "\t\t\"pricingPhases\": [{\n" +
            "\t\t\t\"priceAmountMicros\": 9990000,\n" +
            "\t\t\t\"priceCurrencyCode\": \"USD\",\n" +
            "\t\t\t\"formattedPrice\": \"US$9.99\",\n" +
            "\t\t\t\"billingPeriod\": \"P1W\",\n" +
            "\t\t\t\"recurrenceMode\": 1\n" +
            "\t\t}],\n" +
            "\t\t\"offerTags\": []\n" +
            "\t}]\n" +
            "}";

    /**
     * Store product id passed to BusinessPayment.querySkuDetails when details are fetched.
     */
    private String productId;
    private int diamondCount;
    /**
     * Local fallbacks for price, trial and period. They are read only when productDetails is null
     * or has no subscription offers; period is always local because the display methods compare it
     * with "week", "month" and "year".
     */
    private String firstPeriodPrice;
    private String price;
    private String trialPrice;
    private String period;
    private int trialDayCount;
    public boolean selected;
    /**
     * Cached store details. Once non-null, updateProductDetails stops querying and the price
     * getters read from it.
     */
    private ProductDetails productDetails;
    /**
     * True while a query is in flight, so overlapping updateProductDetails calls do not start a
     * second query.
     */
    private boolean updateing = false;
    /**
     * Callback from a caller that arrived while a query was in flight. Only the most recent one is
     * kept, and it is cleared after it runs.
     */
    private Runnable updateComplete;

    public ProductInfo() {
    }

    /**
     * Constructor for a product counted in diamonds. Price fields stay null and trialDayCount 0,
     * so without details getType gives TYPE_NORMAL.
     */
    public ProductInfo(String id, int diamondCount) {
        this.productId = id;
        this.diamondCount = diamondCount;
    }

    /**
     * Full local configuration, used by fromJson. An empty firstPeriodPrice or trialPrice means
     * that offer kind is absent.
     */
    public ProductInfo(String id, String price, int trialDayCount, String firstPeriodPrice, String trialPrice, String period) {
        this.trialDayCount = trialDayCount;
        this.firstPeriodPrice = firstPeriodPrice;
        this.productId = id;
        this.price = price;
        this.trialPrice = trialPrice;
        this.period = period;
    }

    /**
     * Builds a product from local config keys "id", "price", "period", "trialPrice",
     * "firstPeriodPrice" and "trialDayCount". Missing string keys become empty strings through
     * optString, and a missing trialDayCount becomes 0, so a bare {"id":"x"} classifies as
     * TYPE_NORMAL.
     */
    public static ProductInfo fromJson(JSONObject json) {
        String id = json.optString("id");
        String price = json.optString("price");
        String period = json.optString("period");
        String trialPrice = json.optString("trialPrice", "");
        String firstPeriodPrice = json.optString("firstPeriodPrice", "");
        int trialDayCount = json.optInt("trialDayCount");
        return new ProductInfo(id, price, trialDayCount, firstPeriodPrice, trialPrice, period);
    }


    /**
     * Makes sure productDetails is loaded, then runs the callback. With details cached, it runs
     * synchronously; otherwise it runs after the query succeeds or fails. On failure
     * productDetails stays null, the callback still runs and reads local fallbacks, and the next
     * call queries again.
     */
    public void updateProductDetails(Runnable runnable) {
        // A second caller during a query does not start another one; its callback is parked and
        // run when the first query finishes.
        if (updateing) {
            this.updateComplete = runnable;
            return;
        }
        updateing = true;
        if (productDetails != null) {
            updateing = false;
            if (runnable != null) {
                runnable.run();
            }
        } else {
            // Both callbacks clear the flag before running callbacks, so a callback that calls
            // updateProductDetails again is not parked indefinitely.
            BusinessPayment.querySkuDetails(productId, new GooglePayment.ResultCallback<ProductDetails>() {
                @Override
                public void onSuccess(int type, ProductDetails data) {
                    productDetails = data;
                    updateing = false;
                    if (runnable != null) {
                        runnable.run();
                    }
                    // Runs the callback parked by an overlapping call, then clears it so a later
                    // query does not run it twice.
                    if (updateComplete != null) {
                        updateComplete.run();
                        updateComplete = null;
                    }

                }

                @Override
                public void onError(int type, Exception e) {
                    // Error path: details stay null, but both callbacks still run so waiting UI
                    // can proceed with local prices.
                    updateing = false;
                    if (runnable != null) {
                        runnable.run();
                    }
                    if (updateComplete != null) {
                        updateComplete.run();
                        updateComplete = null;
                    }
                }
            });
        }

    }

    //利用反射创建一个实例，仅供Debug使用
    private ProductDetails createTestDetails(String json) {
        // ProductDetails exposes no public constructor taking JSON, so reflection reaches its
        // declared String constructor. Every reflective failure, including an exception thrown
        // inside the constructor (wrapped in InvocationTargetException), is printed and yields
        // null.
        try {
            Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            ProductDetails productDetails = constructor.newInstance(json);
            return productDetails;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        // Callers must handle null here; no exception escapes this method.
        return null;
    }

    //显示用的period文字
    public String getDisplayPeriod() {
        // Only the exact lowercase values "week", "month" and "year" are localized through string
        // resources.
        if(TextUtils.equals(period,"week")){
            return Real4dApplication.current().getString(R.string.subscription_text_week);
        } else if(TextUtils.equals(period,"month")){
            return Real4dApplication.current().getString(R.string.subscription_text_month);
        } else if(TextUtils.equals(period,"year")){
            return Real4dApplication.current().getString(R.string.subscription_text_year);
        }
        // Any other period, including null, is returned unchanged.
        return period;
    }

    /**
     * Chooses the call-to-action text from getType. Both paid-intro kinds share one resource, free
     * trials get another, and normal products a third.
     */
    public String getButton(){
        int type = getType();
        if(type==ProductInfo.TYPE_FIRST_PERIOD_DIS){
            return Real4dApplication.current().getString(R.string.subscription_text_25);
        } else if(type==ProductInfo.TYPE_TRIAL){
            return Real4dApplication.current().getString(R.string.subscription_text_25);
        } else if(type==ProductInfo.TYPE_FREE_TRIAL){
            return Real4dApplication.current().getString(R.string.subscription_text_28);
        } else {
            return Real4dApplication.current().getString(R.string.subscription_text_29);
        }
    }


    /**
     * Builds the full English offer sentence. The intro part comes from the first pricing phase,
     * or the local fields, and the "then" part from getPrice. For the trial sample with period
     * "week" it gives "US$0.99 for a 3-day trial,then US$9.99/" followed by the localized week
     * text.
     */
    public String getOfferDesc() {
        int type = getType();
        try {
            if (type == TYPE_FIRST_PERIOD_DIS) {
                String firstPeriodPrice = getFirstPeriodPrice();
                // The period text appears twice: once for the discounted first period and once for
                // the recurring price.
                return String.format(Locale.ENGLISH,
                        "first %s %s,then %s/%s", getDisplayPeriod(), firstPeriodPrice, getPrice(), getDisplayPeriod());
            } else if (type == TYPE_TRIAL) {
                String offerPrice = getTrialPrice();
                return String.format(Locale.ENGLISH, "%s for a %d-day trial,then %s/%s",
                        offerPrice, getTrialNumber(), getPrice(), getDisplayPeriod());
            } else if (type == TYPE_FREE_TRIAL) {
                return String.format(Locale.ENGLISH, "%d-days free trial,then %s/%s",
                        getTrialNumber(), getPrice(), getDisplayPeriod());
            }
        } catch (Exception e) {
            // Any failure while building the intro text falls through to the plain "start" wording
            // instead of propagating.
            e.printStackTrace();
        }
        // Used for TYPE_NORMAL and after an exception. The result is "start <period> <price>".
        String price = getPrice();
        return String.format(Locale.ENGLISH, "start %s %s", getDisplayPeriod(), price);
    }

    /**
     * Same branching as getOfferDesc but without the recurring-price tail. The free sample gives
     * "3-days free trial".
     */
    public String getOfferTitle(){
        int type = getType();
        try {
            if (type == TYPE_FIRST_PERIOD_DIS) {
                String firstPeriodPrice = getFirstPeriodPrice();
                return String.format(Locale.ENGLISH,
                        "first %s %s", getDisplayPeriod(), firstPeriodPrice);
            } else if (type == TYPE_TRIAL) {
                String offerPrice = getTrialPrice();
                return String.format(Locale.ENGLISH, "%s for a %d-day trial", offerPrice, getTrialNumber());
            } else if (type == TYPE_FREE_TRIAL) {
                return String.format(Locale.ENGLISH, "%d-days free trial", getTrialNumber());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String price = getPrice();
        return String.format(Locale.ENGLISH, "start %s %s", getDisplayPeriod(), price);
    }

    /**
     * Trial length in days: taken from the first pricing phase's ISO-8601 billing period when
     * details exist, otherwise the locally configured trialDayCount.
     */
    private int getTrialNumber(){
        ProductDetails.PricingPhase firstPricingPhases = getFirstPricingPhases();
        if(firstPricingPhases!=null){
            return getBillingPeriodDay(firstPricingPhases.getBillingPeriod());
        }
        return trialDayCount;
    }

    //判断第一阶段的BillingPeriod和period是否单位相同
    private boolean billingPeriodUnityEqualProductPeriod(String billingPeriod){
        // Looks only at the last character of the ISO period, so "P1W" matches "week", "P1M"
        // matches "month" and "P1Y" matches "year". A day unit such as "P3D" matches none and
        // returns false.
        String substring = billingPeriod.substring(billingPeriod.length() - 1, billingPeriod.length());
        // Lowercasing lets the uppercase units in store data match.
        if(substring.toLowerCase().contains("w")){
            if(TextUtils.equals(period,"week")){
                return true;
            }
        }
        if(substring.toLowerCase().contains("m")){
            if(TextUtils.equals(period,"month")){
                return true;
            }
        }
        if(substring.toLowerCase().contains("y")){
            if(TextUtils.equals(period,"year")){
                return true;
            }
        }
        return false;

    }

    //将#w转换为#天
    private int getBillingPeriodDay(String billingPeriod){
        // Unit multiplier taken from the last character: W means 7, M means 30, Y means 365, and
        // anything else, such as D, means 1. Months and years are approximated, so "P1M" gives 30.
        String substring = billingPeriod.substring(billingPeriod.length() - 1, billingPeriod.length());
        int base = 1;
        if(substring.toLowerCase().contains("w")){
            base = 7;
        }
        if(substring.toLowerCase().contains("m")){
            base = 30;
        }
        if(substring.toLowerCase().contains("y")){
            base = 365;
        }

        // Drops the leading "P" and then the unit letter to isolate the count. "P2W" leaves "2",
        // giving 2 * 7 = 14.
        String substring1 = billingPeriod.substring(1, billingPeriod.length());
        String trialCounts = substring1.substring(0, substring1.length() - 1);

        try {
            int i = Integer.parseInt(trialCounts);
            return i*base;
        } catch (Exception ignore){
        }
        // A count that does not parse as an integer falls back to 3 days.
        return 3;
    }

    /**
     * First phase of the first subscription offer, which classifies the product. Returns null when
     * details are absent or hold no subscription offers, as for one-time products, and that null
     * sends callers to local fields.
     */
    private ProductDetails.PricingPhase getFirstPricingPhases() {
        if (productDetails != null) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            if (subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
                ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails1 = subscriptionOfferDetails.get(0);
                // Assumes each offer has at least one pricing phase.
                return subscriptionOfferDetails1.getPricingPhases().getPricingPhaseList().get(0);
            }
        }
        return null;
    }

    /**
     * Last phase of the last subscription offer. In the sample payloads that is the base plan's
     * single recurring phase, i.e. the regular price.
     */
    private ProductDetails.PricingPhase getLastPricingPhases(){
        if (productDetails != null) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            if (subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
                // Offer order comes from the store list; this code does not sort offers, so it
                // relies on the base plan coming last.
                ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails1 = subscriptionOfferDetails.get(subscriptionOfferDetails.size() - 1);
                List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetails1.getPricingPhases().getPricingPhaseList();
                return pricingPhaseList.get(pricingPhaseList.size()-1);
            }
        }
        return null;
    }

    /**
     * Classifies the offer. With details, the first phase decides: zero price means a free trial,
     * and a finite paid phase means a discounted first period if its unit matches the period,
     * otherwise a paid trial. With no details, the local fields are checked in priority order
     * firstPeriodPrice, trialPrice, trialDayCount.
     */
    public int getType() {
        ProductDetails.PricingPhase firstPricingPhases = getFirstPricingPhases();
        if (firstPricingPhases != null) {
            int recurrenceMode = firstPricingPhases.getRecurrenceMode();
            long priceAmountMicros = firstPricingPhases.getPriceAmountMicros();
            // The price check comes before the recurrence check, so a free phase is
            // TYPE_FREE_TRIAL whatever its recurrence mode.
            if(priceAmountMicros == 0){
                //如果第1阶段是免费,则免费
                return TYPE_FREE_TRIAL;
            } else if(recurrenceMode==ProductDetails.RecurrenceMode.FINITE_RECURRING){
                //如果第1阶段是接下来打几折几天,但是又不免费，则第1阶段打折
                if(billingPeriodUnityEqualProductPeriod(firstPricingPhases.getBillingPeriod()) ){
                    // Example: first phase "P1W" with period "week" gives this type. "P3D" with
                    // period "week" gives TYPE_TRIAL.
                    return TYPE_FIRST_PERIOD_DIS;
                }
                return TYPE_TRIAL;
            } else {
                return TYPE_NORMAL;
            }
        } else {//第1阶段不存在
            // When several local fields are set, the first non-empty one in this order wins.
            if(!TextUtils.isEmpty(firstPeriodPrice)){
                return TYPE_FIRST_PERIOD_DIS;
            } else if(!TextUtils.isEmpty(trialPrice)){
                return TYPE_TRIAL;
            } else if(trialDayCount>0){
                return TYPE_FREE_TRIAL;
            }
            return TYPE_NORMAL;
        }
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    /**
     * Regular recurring price: the last subscription phase's formatted price, else the one-time
     * offer's price for non-subscription details, else the local price field.
     */
    public String getPrice() {
        ProductDetails.PricingPhase lastPricingPhases = getLastPricingPhases();
        if (lastPricingPhases != null) {
            return lastPricingPhases.getFormattedPrice();
        } else if (productDetails != null) {
            // Reached only when details exist but list no subscription offers.
            return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        } else {
            return price;
        }
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Price shown beside the offer. With details loaded, getTrialPrice already returns the first
     * phase's formatted price, so the later checks matter only for local configuration.
     */
    public String getOfferPrice() {
        String trialPrice1 = getTrialPrice();
        // An empty or null trial price falls through to the next candidate.
        if (!TextUtils.isEmpty(trialPrice1)) {
            return trialPrice1;
        }
        String firstPeriodPrice1 = getFirstPeriodPrice();
        if (!TextUtils.isEmpty(firstPeriodPrice1)) {
            return firstPeriodPrice1;
        }
        // A free local trial shows a fixed resource string instead of an amount. A product with no
        // intro offer gets an empty string.
        if (trialDayCount > 0) {
            return Real4dApplication.current().getString(R.string.subscription_text_30);
        }
        return "";
    }

    /**
     * With details, this returns the same first-phase price as getFirstPeriodPrice; the two differ
     * only in which local field they fall back to.
     */
    public String getTrialPrice() {
        ProductDetails.PricingPhase firstPricingPhases = getFirstPricingPhases();
        if (firstPricingPhases != null) {
            return firstPricingPhases.getFormattedPrice();
        } else {
            return trialPrice;
        }
    }


    public void setTrialPrice(String trialPrice) {
        this.trialPrice = trialPrice;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    /**
     * The first-phase price is used for both discount kinds. getType, not this getter, decides how
     * it is labeled.
     */
    public String getFirstPeriodPrice() {
        ProductDetails.PricingPhase firstPricingPhases = getFirstPricingPhases();
        if (firstPricingPhases != null) {
            return firstPricingPhases.getFormattedPrice();
        } else {
            return firstPeriodPrice;
        }
    }

    public void setFirstPeriodPrice(String firstPeriodPrice) {
        this.firstPeriodPrice = firstPeriodPrice;
    }


    /**
     * Set only by the two-argument constructor; otherwise it stays 0.
     */
    public int getDiamondCount() {
        return diamondCount;
    }

}
