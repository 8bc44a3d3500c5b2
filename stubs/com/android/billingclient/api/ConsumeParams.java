// Stand-in for Google Play Billing (not on Maven Central), with only what IAPGoogle calls.
package com.android.billingclient.api;

// Its own builder: newBuilder() starts one, build() ends it.
public class ConsumeParams {
    String purchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }
}
