// Stand-in for Google Play Billing (not on Maven Central), with only what IAPGoogle calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
