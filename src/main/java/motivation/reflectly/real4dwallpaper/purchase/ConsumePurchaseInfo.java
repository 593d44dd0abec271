/*
 * Holds one consumable pack's configured id, fallback price, unit count and gift value, parsed
 * from a JSON array. It can also attach the store's ProductDetails, fetched through
 * BusinessPayment by updateProductDetails with one query in flight at a time. getPrice uses the
 * store's formatted one-time price when one is available and the configured price otherwise.
 */
package motivation.reflectly.real4dwallpaper.purchase;

import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumePurchaseInfo {
    private String productId;
    private ProductDetails productDetails;
    private String price;
    private int count;
    private int gift;
    /**
     * True while a detail query is in flight; a call that arrives during it is queued in
     * updateComplete instead of starting another query.
     */
    private boolean updateing = false;
    /**
     * Holds one waiting runnable, so a later call during the same query replaces an earlier one.
     */
    private Runnable updateComplete;

    public void updateProductDetails(Runnable runnable) {
        if (updateing) {
            updateComplete = runnable;
            return;
        }
        updateing = true;
        // When details are already loaded, the runnable runs at once and no query is made.
        if (productDetails != null) {
            updateing = false;
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        // Both outcomes clear the in-flight flag, then run this call's runnable and any queued
        // one; on error productDetails stays null, so getPrice keeps returning the configured
        // price.
        BusinessPayment.querySkuDetails(productId, new GooglePayment.ResultCallback<ProductDetails>() {
            @Override
            public void onSuccess(int status, ProductDetails productDetails) {
                ConsumePurchaseInfo.this.productDetails = productDetails;
                updateing = false;
                if (runnable != null) {
                    runnable.run();
                }
                if (updateComplete != null) {
                    updateComplete.run();
                    updateComplete = null;
                }
            }

            @Override
            public void onError(int status, Exception e) {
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

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPrice() {
        // The store price is used only when details exist and include one-time offer details.
        if (productDetails != null) {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
            if (offerDetails != null) {
                return offerDetails.getFormattedPrice();
            }
        }
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getGift() {
        return gift;
    }

    public void setGift(int gift) {
        this.gift = gift;
    }

    /**
     * Expects a JSON array of objects, where missing fields become empty strings or 0 through
     * optString and optInt; empty input gives an empty list, and a parse error returns the items
     * parsed before it.
     */
    public static List<ConsumePurchaseInfo> parse(String json) {
        List<ConsumePurchaseInfo> infos = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    ConsumePurchaseInfo info = new ConsumePurchaseInfo();
                    info.productId = object.optString("productId");
                    info.price = object.optString("price");
                    info.count = object.optInt("count");
                    info.gift = object.optInt("gift");
                    infos.add(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infos;


    }
}
