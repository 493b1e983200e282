// Stand-in for Google Play Billing Library 8 (com.android.billingclient:billing): ConsumeResponseListener.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
