/*
 * Wraps the Play Billing Library client in a process-wide singleton that connects the client,
 * queues work until it is ready, looks up product details, lists owned purchases, starts purchase
 * flows, and acknowledges or consumes purchases. Purchase-flow results and the startup purchase
 * query both end in handlerPurchaseUpdate. It keeps only signature-verified PURCHASED items,
 * notifies the listener, completes the pending launch callback and saves the verified list to
 * SharedPreferences. init must run first, because it builds the client, sets the context and key,
 * and loads the saved list that isSubscribed reads. Most listener results are posted to a Handler
 * on the main looper, and queued tasks are drained there once setup finishes.
 */
package motivation.reflectly.real4dwallpaper.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import motivation.reflectly.real4dwallpaper.http.HttpRequestClient;
import motivation.reflectly.real4dwallpaper.utils.EventSend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayment {

    /**
     * SharedPreferences file name shared by savePurchaseToLocal and loadLocalPurchase.
     */
    private static final String PreferenceName = "google_purchase";

    /**
     * Key in that file that holds a JSON array of the original JSON objects of verified purchases.
     */
    private static final String LocalPurchaseName = "local_purchase_json";

    /**
     * Base64 X.509-encoded RSA public key; init parses it into mPublicKey, which verify uses to
     * check each purchase signature.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4xxxyH79ElYmQUzb+5KMxhDPMFL7BzSIKLMMn5SopChWgHP4QddwNfjYv1l35HVLnEv11a9ALgLZ9usPhgQyg1SizO8LknYCUgoCGKAhLtnABkffVoxLIZiupSbeq2l0OEb+I5Nfd2GKe/hq6GlGRHru6C8EKkTEtiofKkTOLRx/bRTcmP0zI9oQPyNYPXXp30uIiBCTyDQb9CI+EPvINIdaK2TX847Pd8Pk5FRMvDzACcm91HmwPVrZifPRZiJ5Dun3JDOlwmLAyqBBo0l0lIgU0sC1HUEDO1aCSmv8k6pi3/k3LZ2m6yPZAL0ucu8yXb5WISr3ngreK+yZX4pBqQIDAQAB";

    /**
     * Billing listener results are posted through this main-looper handler, so
     * handlerPurchaseUpdate, execInnerTask and most callbacks run on that one thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by getInstance.
     */
    private static GooglePayment googlePurchase;

    /**
     * Built in init; every method that calls it assumes init has already run.
     */
    private BillingClient mBillingClient;

    /**
     * Product details keyed by the id the caller asked for, filled by both the subscription and
     * the in-app lookup in querySkuDetails; entries are only ever added.
     */
    private Map<String, ProductDetails> mSkuMap;

    /**
     * FIFO queue of work waiting for a ready client: execTask appends to it and execInnerTask
     * drains it after setup finishes.
     */
    private LinkedList<Runnable> mConnectedTask = new LinkedList<>();

    /**
     * Callback of the launchBillingFlow call that is waiting for a purchase result;
     * handlerPurchaseUpdate completes and clears it, while the error branch of the update listener
     * reports to it without clearing it.
     */
    private ResultCallback<List<Purchase>> mPendingCallback;

    /**
     * True while startConnection is in flight, so connect does not start a second connection.
     */
    private boolean mConnecting;

    private OnNewPurchaseListener mOnNewPurchaseListener;

    /**
     * Guards execInnerTask against re-entry: a drained task that calls execTask on a ready client
     * would otherwise start a nested drain.
     */
    private boolean mTaskRunning = false;

    /**
     * Kept only for SharedPreferences access when saving and loading purchases.
     */
    private Context mContext;

    /**
     * Stays null if the key cannot be parsed in init.
     */
    private PublicKey mPublicKey;

    /**
     * Verified PURCHASED items from the latest handlerPurchaseUpdate; the same list object is
     * cleared and refilled on each call.
     */
    private List<Purchase> mValidPurchases; // update from what google play service told.

    /**
     * Verified purchases as last written to SharedPreferences, rebuilt from JSON without
     * signatures; isSubscribed checks these before mValidPurchases.
     */
    private List<Purchase> mLocalValidPurchase;

    /**
     * Receives the outcome of purchase flows and other purchase changes that the billing client
     * reports.
     */
    private PurchasesUpdatedListener mPurchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            // Success needs both an OK code and a non-null list; a cancelled flow or any other
            // code goes to the error branch.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && list != null) { // success
                // Posted so that handlerPurchaseUpdate touches the shared lists and the pending
                // callback only on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handlerPurchaseUpdate(list);
                        if (list.size() > 0) {
                            // Only the first purchase's JSON is logged, even when several arrive
                            // together.
                            HttpRequestClient.uploadLog(0, "onPurchasesUpdatedHandler", list.get(0).getOriginalJson());
                        }
                    }
                });

            } else { // error
                HttpRequestClient.uploadLog(0, "onPurchasesUpdated", billingResult != null ? billingResult.toString() : "Empty error");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback is left set here, so a later successful update can still
                        // complete the same caller.
                        if (mPendingCallback != null) {
                            mPendingCallback.onError(billingResult.getResponseCode(),
                                    new Exception("exception: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage()));
                        }
                    }
                });
            }
        }
    };

    /**
     * Private so that instances come only from getInstance.
     */
    private GooglePayment() {

    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls build one instance.
     */
    public static GooglePayment getInstance() {
        if (googlePurchase == null) {
            synchronized (GooglePayment.class) {
                if (googlePurchase == null) {
                    googlePurchase = new GooglePayment();
                }
            }
        }
        return googlePurchase;
    }

    /**
     * Sets up the key, client and connection, then starts a full purchase query whose verified
     * results go through handlerPurchaseUpdate, and loads the saved purchases. The query answers
     * later, so right after init isSubscribed sees only the saved list.
     */
    public void init(Context context, OnNewPurchaseListener listener) {
        this.mOnNewPurchaseListener = listener;
        // If parsing fails, the IOException is only printed and mPublicKey stays null.
        if (!TextUtils.isEmpty(PUBLIC_KEY)) {
            try {
                mPublicKey = generatePublicKey(PUBLIC_KEY);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.mContext = context;
        // With pending purchases enabled the listener may report PENDING items, but
        // handlerPurchaseUpdate keeps only PURCHASED ones.
        mBillingClient = BillingClient.newBuilder(context)
                .setListener(mPurchaseUpdateListener)
                .enablePendingPurchases()
                .build();
        // Starts connecting at once; the query below also calls connect through execTask, and the
        // mConnecting flag keeps this to one attempt.
        connect(); // check billing service
        queryAllPurchases(new ResultCallback<List<Purchase>>() {
            @Override
            public void onSuccess(int code, List<Purchase> list) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handlerPurchaseUpdate(list);
                    }
                });
            }


            // Failures of the startup query are ignored, so the saved list stays the only source
            // for isSubscribed until a later update arrives.
            @Override
            public void onError(int code, Exception e) {

            }
        });
        // Loads the list saved in the previous session, so isSubscribed has an answer before any
        // query returns.
        mLocalValidPurchase = loadLocalPurchase();
    }

    /**
     * Central result handler for the listener and the startup query. For example, given two
     * purchases, one PURCHASED with a valid signature and one PENDING, mValidPurchases ends up
     * with one item, the listener and the pending callback receive that one, and only it is saved.
     * Acknowledging and event reporting still cover both raw items.
     */
    public void handlerPurchaseUpdate(List<Purchase> list) {
        if (mValidPurchases == null) {
            mValidPurchases = new ArrayList<>();
        }
        // The listener receives this same list instance, so its contents change on the next call.
        mValidPurchases.clear(); // inner list clear
        for (Purchase purchase : list) {
            // An item is kept only if its signature over the original JSON verifies and its state
            // is PURCHASED.
            if (verify(mPublicKey, purchase.getOriginalJson(), purchase.getSignature())) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    mValidPurchases.add(purchase);
                }
            }
        }
        if (mOnNewPurchaseListener != null) {
            mOnNewPurchaseListener.onNewPurchase(mValidPurchases);
        }

        // process all result
        for (Purchase purchase : list) {
            // Acknowledging is attempted for every raw purchase, verified or not, that
            // BusinessPayment.isConsumeProduct rejects; acknowledgePurchase itself then skips
            // items that are not purchased, already acknowledged, or not subscription ids.
            if (!BusinessPayment.isConsumeProduct(purchase)) { // no consume Product should acknowledge is need every time.
                acknowledgePurchase(purchase, null);
            }
        }

        // Any verified purchase counts as success, whatever product it is; an empty verified list
        // reports code -1 to the pending callback.
        if (mValidPurchases.size() > 0) { // remember, this successful result should give to caller even the product id is not subscription product.
            if (mPendingCallback != null) {
                mPendingCallback.onSuccess(0, mValidPurchases);
            }
        } else {
            if (mPendingCallback != null) {
                mPendingCallback.onError(-1, new Exception());
            }
        }
        // Cleared after a single result so a later update does not reach the same caller twice.
        mPendingCallback = null;
        // Copied because mValidPurchases can be cleared and refilled by the next main-thread
        // update while the background thread still uses it.
        final List<Purchase> temp = new ArrayList<>(mValidPurchases);
        // Saving to SharedPreferences and sending events run off the main thread.
        new Thread() {
            @Override
            public void run() {
                // savePurchaseToLocal also reassigns mLocalValidPurchase from this background
                // thread.
                savePurchaseToLocal(temp);

                try {
                    // Sends one purchase_info event per raw purchase, flattening each top-level
                    // JSON field to a string with String.valueOf, so a nested array or object
                    // becomes its JSON text.
                    for (Purchase purchase : list) {
                        String result = purchase.getOriginalJson();
                        JSONObject jsonObject = new JSONObject(result);
                        HashMap<String, String> values = new HashMap<>();
                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = String.valueOf(jsonObject.opt(key));
                            values.put(key, value);
                        }
              EventSend.event("purchase_info", values);
            }
          } catch (Exception e) {
            // A parse failure in one purchase skips the events of every purchase after it.
            e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Treats an id as a subscription if it contains week, month, year, vip or quarter, ignoring
     * case: "pro_Monthly" matches through "month", while "coins_100" matches nothing. A null id
     * counts as a subscription.
     */
    private boolean isSubProductId(String productId) {
        if (productId == null) {
            return true;
        }
        return productId.toLowerCase().contains("week")
                || productId.toLowerCase().contains("month")
                || productId.toLowerCase().contains("year")
                || productId.toLowerCase().contains("vip")
                || productId.toLowerCase().contains("quarter");
    }

    /**
     * Returns early if a connection is in flight or the client is already ready. On either setup
     * result the queued tasks are drained on the main thread.
     */
    private void connect() {
        if (mConnecting) {
            return;
        }
        if (mBillingClient.isReady()) {
            return;
        }
        mConnecting = true;
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next execTask on a client that is not ready starts a
                // new connection.
                mConnecting = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mConnecting = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            execInnerTask();
                        }
                    });

                } else {
                    // Setup errors are logged and the queue is still drained, so queued tasks do
                    // not wait for a later connection.
                    HttpRequestClient.uploadLog(0, "connect", billingResult != null ? billingResult.toString() : "Empty error");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            execInnerTask();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs queued tasks in FIFO order until the queue is empty, including tasks that are added
     * during the drain.
     */
    private void execInnerTask() {
        if (mTaskRunning) {
            return;
        }
        mTaskRunning = true;
        Runnable task;
        // poll returns null once the queue is empty, which ends the loop.
        while ((task = mConnectedTask.poll()) != null) {
            task.run();
        }
        mTaskRunning = false;
    }

    /**
     * On a ready client, older queued tasks are flushed first so they run before this one, and
     * then the task runs directly on the caller's thread. Otherwise the task is queued and a
     * connection is started.
     */
    private void execTask(Runnable task) {
        if (task == null) {
            return;
        }
        if (mBillingClient.isReady()) {
            execInnerTask();
            task.run();
        } else {
            mConnectedTask.add(task);
            connect();
        }
    }

    /**
     * Stores the original JSON of each purchase as one JSON array, skipping any item that fails to
     * parse; a null or empty list stores "[]". Then reloads mLocalValidPurchase so the in-memory
     * copy matches what was written.
     */
    private void savePurchaseToLocal(List<Purchase> list) {
        SharedPreferences sp = mContext.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
        JSONArray jsonArray = new JSONArray();
        if (list != null && list.size() != 0) {
            for (Purchase purchase : list) {
                try {
                    JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so the reload below already sees the new array.
            sp.edit().putString(LocalPurchaseName, jsonArray.toString()).apply();
        } else {
            sp.edit().putString(LocalPurchaseName, jsonArray.toString()).apply();
        }
        mLocalValidPurchase = loadLocalPurchase();
    }

    /**
     * Rebuilds Purchase objects from the saved JSON with an empty signature, so isSubscribed can
     * use them only for their product ids. On malformed JSON the items parsed so far are returned.
     */
    private List<Purchase> loadLocalPurchase() {
        List<Purchase> list = new ArrayList<>();
        SharedPreferences sp = mContext.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
        try {
            // The "[]" default makes a first run yield an empty list.
            JSONArray array = new JSONArray(sp.getString(LocalPurchaseName, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                list.add(new Purchase(item.toString(), ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reports true at once when there is nothing to acknowledge: the item is not PURCHASED or is
     * already acknowledged. Otherwise the acknowledge request is queued through execTask only if
     * every product id passes isSubProductId.
     */
    public void acknowledgePurchase(final Purchase purchase, final ResultCallback<Boolean> callback) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            if (callback != null) {
                callback.onSuccess(0, true);
            }
            return;
        }
        if (purchase.isAcknowledged()) {
            if (callback != null) {
                callback.onSuccess(0, true);
            }
            return;
        }
        // only acknowledge when every product is a subscription product
        boolean processedSku = true;
        // For example, products ["gold_week"] are acknowledged, while ["gold_week", "coins"] are
        // skipped because "coins" fails the check.
        for (String sku : purchase.getProducts()) {
            if (!isSubProductId(sku)) {
                processedSku = false;
                break;
            }
        }
        if (!processedSku) {
            // No callback is made on this path.
            return;
        }
        execTask(new Runnable() {
            @Override
            public void run() {
                final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // The result reaches the callback on the listener's thread; it is not
                        // posted through mHandler.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (callback != null) {
                                callback.onSuccess(0, true);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(-1, new Exception(billingResult.getDebugMessage()));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Serves cached details when present. Otherwise it queries the id as a subscription and, if
     * that fails or returns nothing, queries it again as an in-app product. For example,
     * "coins_100" returns an empty subscription list and is then found as in-app. Either success
     * caches the details under the requested id and posts onSuccess; only a failed in-app query
     * reports onError.
     */
    public void querySkuDetails(final String sku, final ResultCallback<ProductDetails> callback) {
        if (mSkuMap != null) {
            ProductDetails skuDetails = mSkuMap.get(sku);
            // A cached result is delivered synchronously on the caller's thread, unlike fresh
            // results, which are posted.
            if (skuDetails != null) { // return cache value
                if (callback != null) {
                    callback.onSuccess(0, skuDetails);
                }
                return;
            }
        }

        execTask(new Runnable() {
            @Override
            public void run() {
                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.SUBS).build());
                final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
                mBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        // An OK code with an empty list also falls through to the in-app query.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
                            final ProductDetails details = list.get(0);
                            HttpRequestClient.uploadLog(1, "querySkuDetails", details.toString());
                            if (mSkuMap == null) {
                                mSkuMap = new HashMap<>();
                            }
                            mSkuMap.put(sku, details);
                            if (callback != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess(0, details);
                                    }
                                });
                            }
                        } else {
                            HttpRequestClient.uploadLog(0, "querySkuDetails", billingResult != null ? billingResult.toString() : "Empty error");
                            Runnable queryINInAppTask = new Runnable() {

                                @Override
                                public void run() {
                                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                                    products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build());
                                    final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
                                    mBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                                        @Override
                                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
                                                final ProductDetails details = list.get(0);
                                                HttpRequestClient.uploadLog(0, "querySkuDetailsInApp", details.toString());
                                                if (mSkuMap == null) {
                                                    mSkuMap = new HashMap<>();
                                                }
                                                mSkuMap.put(sku, details);
                                                if (callback != null) {
                                                    mHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            callback.onSuccess(0, details);
                                                        }
                                                    });
                                                }
                                            } else {
                                                HttpRequestClient.uploadLog(0, "querySkuDetails", billingResult != null ? billingResult.toString() : "Empty error");
                                                if (callback != null) {
                                                    mHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            callback.onError(-1, new Exception(billingResult != null ? billingResult.toString() : "Empty error"));
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            };
                            // Goes through execTask again, so a client that dropped in the
                            // meantime reconnects before the in-app query.
                            execTask(queryINInAppTask);
                        }
                    }
                });
            }
        });
    }

    /**
     * query sub and in app products.
     */
    public void queryAllPurchases(ResultCallback<List<Purchase>> callback) {
        // Queries subscriptions and then in-app purchases, collecting verified PURCHASED items
        // from both into one list. A failed subscription query still moves on to in-app. The
        // callback gets onSuccess with whatever passed, possibly an empty list, and onError is
        // never called here.
        execTask(new Runnable() {
            @Override
            public void run() {
                // Shared by both listeners; the in-app query is issued only from inside the
                // subscription listener, so the two never add to it at the same time.
                final List<Purchase> result = new ArrayList<>();
                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (Purchase purchase : list) {
                                if (verify(mPublicKey, purchase.getOriginalJson(), purchase.getSignature())) { // verify
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) { // state
                                        result.add(purchase);
                                    }
                                }
                            }
                        }
                        // continue in app purchase
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            for (Purchase purchase : list) {
                                                if (verify(mPublicKey, purchase.getOriginalJson(), purchase.getSignature())) {
                                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) { // state
                                                        result.add(purchase);
                                                    }
                                                }
                                            }
                                        }
                                        if (callback != null) {
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onSuccess(0, result);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        };
                        execTask(task);
                    }
                });
            }
        });
    }

    /**
     * Resolves product details through querySkuDetails (cache, then subscription, then in-app),
     * builds the flow parameters with the given account and profile ids, and launches the flow.
     * The purchase result arrives later through mPurchaseUpdateListener and handlerPurchaseUpdate;
     * lookup or launch failures go straight to the callback.
     */
    public void launchBillingFlow(final Activity activity, String sku, final String obfuscatedAccountId, final String obfuscatedProfileId, final ResultCallback<List<Purchase>> callback) {
        querySkuDetails(sku, new ResultCallback<ProductDetails>() {
            @Override
            public void onSuccess(int code, final ProductDetails details) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only the first subscription offer is used; in-app details have no
                            // subscription offers, so the token stays null and the parameters are
                            // built without one.
                            String offerToken = null;
                            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = details.getSubscriptionOfferDetails();
                            if (subscriptionOfferDetails!=null && subscriptionOfferDetails.size() > 0) {
                                offerToken = subscriptionOfferDetails.get(0).getOfferToken();
                            }

                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                            if (TextUtils.isEmpty(offerToken)) {
                                productDetailsParamsList .add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build());
                            }else {
                                productDetailsParamsList .add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).setOfferToken(offerToken).build());
                            }

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
                                    .setIsOfferPersonalized(false)
                                    .setObfuscatedAccountId(obfuscatedAccountId)
                                    .setObfuscatedProfileId(obfuscatedProfileId)
                                    .build();
                            BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
                            // OK means only that the purchase screen started. The callback then
                            // becomes mPendingCallback, replacing any callback still waiting from
                            // an earlier launch.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) { // ensure launch billing stats successfully.
                                // pending out side game is now waiting google play feedback.
                                mPendingCallback = callback;
                            } else {
                                HttpRequestClient.uploadLog(0, "launchBillingFlow", billingResult != null ? billingResult.toString() : "Empty error");
                                if (callback != null) {
                                    callback.onError(-1, new Exception(billingResult.getDebugMessage()));
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while building or launching is logged and reported to
                            // the callback with code -1.
                            HttpRequestClient.uploadLog(0, "launchBillingFlowE", e.getMessage());
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError(-1, e);
                            }
                        }
                    }
                };
                execTask(task);
            }

            @Override
            public void onError(int code, Exception e) {
                // The error code from querySkuDetails is passed through unchanged; that method
                // reports -1.
                HttpRequestClient.uploadLog(0, "launchBillingFlowError", e.getMessage());
                if (callback != null) {
                    callback.onError(code, e);
                }
            }
        });
    }

    /**
     * Consumes by purchase token; a null purchase fails at once with -1. Unlike
     * acknowledgePurchase, it does not check the state or the product ids, and a failure passes
     * the billing response code to the callback.
     */
    public void consumePurchase(final Purchase purchase, final ResultCallback<Boolean> callback) {
        if (purchase == null) {
            if (callback != null) {
                callback.onError(-1, new Exception());
            }
            return;
        }
        execTask(new Runnable() {
            @Override
            public void run() {
                final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (callback != null) {
                                callback.onSuccess(0, true);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(billingResult.getResponseCode(), new Exception(billingResult.getDebugMessage()));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * True if any product id in the saved purchases, or failing that in the current verified list,
     * passes isSubProductId. For example, a saved purchase of "vip_year" gives true even before
     * the startup query fills mValidPurchases. The break leaves only the product loop, but the
     * result stays true.
     */
    public boolean isSubscribed() {
        boolean isSub = false;
        // first check last save state if available
        if (mLocalValidPurchase != null) {
            Iterator purchaseIterator = mLocalValidPurchase.iterator();
            while (purchaseIterator.hasNext()) {
                Purchase purchase = (Purchase) purchaseIterator.next();
                Iterator productIdIterator = purchase.getProducts().iterator();
                while (productIdIterator.hasNext()) {
                    String productId = (String) productIdIterator.next();
                    if (isSubProductId(productId)) {
                        isSub = true;
                        break;
                    }
                }
            }
        }
        // The in-memory verified list is checked only when the saved list gave no subscription.
        if (!isSub && mValidPurchases != null) { // not sub, or did not use last save result.
            Iterator purchaseIterator = mValidPurchases.iterator();
            while (purchaseIterator.hasNext()) {
                Purchase purchase = (Purchase) purchaseIterator.next();
                Iterator productIdIterator = purchase.getProducts().iterator();
                while (productIdIterator.hasNext()) {
                    String productId = (String) productIdIterator.next();
                    if (isSubProductId(productId)) {
                        isSub = true;
                        break;
                    }
                }
            }
        }
        return isSub;
    }

    /**
     * onNewPurchase receives the verified list from handlerPurchaseUpdate; this class never calls
     * onLoadAllPurchase.
     */
    public interface OnNewPurchaseListener {
        void onNewPurchase(List<Purchase> list);

        void onLoadAllPurchase(List<Purchase> list);
    }

    /**
     * Code 0 marks success; errors carry -1 or a billing response code.
     */
    public static interface ResultCallback<T> {
        void onSuccess(int code, T result);

        void onError(int code, Exception e);
    }

    /**
     * Parses the key on every call and then checks the signature; any empty argument returns false
     * before parsing.
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    /**
     * Base64-decodes an X.509 SubjectPublicKeyInfo and builds an RSA key. A missing RSA algorithm
     * becomes a RuntimeException and a bad key spec becomes an IOException, while malformed Base64
     * raises an IllegalArgumentException that is not caught here.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            throw new IOException(msg);
        }
    }

    /**
     * Checks a SHA1withRSA signature over the purchase JSON. An undecodable signature, an invalid
     * key or a signature error all return false, and only a missing algorithm throws.
     */
    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, which on Android is UTF-8.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            return false;
        } catch (SignatureException e) {
            return false;
        }
    }
}
