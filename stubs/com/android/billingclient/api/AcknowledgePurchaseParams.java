// Stand-in for Google Play Billing (not on Maven Central), with only what IAPGoogle calls.
package com.android.billingclient.api;

// Its own builder: newBuilder() starts one, build() ends it.
public class AcknowledgePurchaseParams {
    String purchaseToken;

    public static AcknowledgePurchaseParams newBuilder() {
        return new AcknowledgePurchaseParams();
    }

    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public AcknowledgePurchaseParams build() {
        return this;
    }
}
