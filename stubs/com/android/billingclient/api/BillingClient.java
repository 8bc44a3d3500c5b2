// Stand-in for Google Play Billing (not on Maven Central), with only what IAPGoogle calls.
// It plays the Play Store too: it connects at once, sells every product asked for and answers
// unpaid, so a bought purchase stays PENDING. The record of purchases is kept for the whole
// process, shared by every client, as the store keeps a user's purchases while a game restarts.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    /** Records purchases PURCHASED instead of PENDING. Only tests set it. */
    static boolean paid = false;
    static final List<Purchase> purchases = new ArrayList<Purchase>();
    private static int lastPurchaseNumber = 0;

    private PurchasesUpdatedListener listener;
    private boolean ready = false;

    // The client is its own builder: newBuilder() starts one, build() ends it.
    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    /**
     * Checks nothing, unlike the library's builder, which throws when no purchases listener was
     * set.
     */
    public BillingClient build() {
        return this;
    }

    /**
     * Answers OK at once on the calling thread and never reports a disconnect; the library binds
     * to Play and answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "connected"));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always OK, where the library reports what the device's Play supports.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK, feature + " supported");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<ProductDetails>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    /**
     * Opens no purchase screen: the purchase is recorded and the listener told before this
     * returns, while the library reports through the listener later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<String> products = new ArrayList<String>();
        for (BillingFlowParams.ProductDetailsParams productParams : params.productDetailsParamsList) {
            products.add(productParams.productDetails.getProductId());
        }
        int number = ++lastPurchaseNumber;
        Purchase purchase = new Purchase("GPA.STUB-" + number, "stub-token-" + number, activity.getPackageName(), products,
                paid ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING, params.obfuscatedAccountId);
        purchases.add(purchase);
        BillingResult result = new BillingResult(BillingResponseCode.OK, "");
        listener.onPurchasesUpdated(result, Collections.singletonList(purchase));
        return result;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<Purchase>(purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = recorded(params.purchaseToken);
        purchases.remove(purchase);
        responseListener.onConsumeResponse(answer(purchase), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(answer(recorded(params.purchaseToken)));
    }

    private static Purchase recorded(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        }
        return null;
    }

    private static BillingResult answer(Purchase recorded) {
        if (recorded == null) return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no purchase with this token");
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
