// Stand-in for Google Play Billing 1.x's Purchase. The stand-in client never creates one (no purchase succeeds), so it
// is only the type the app reads.
package com.android.billingclient.api;

public interface Purchase {
    String getSku();

    String getPurchaseToken();

    String getOriginalJson();
}
