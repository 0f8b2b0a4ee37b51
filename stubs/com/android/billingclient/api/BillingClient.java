// Stand-in for Google Play Billing 1.x (com.android.billingclient.api.BillingClient), which is not to be had here.
// It answers unpaid: products come from catalogue.json, a purchase never succeeds and the history is empty.
// Every callback is posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once without binding to the Play service: startConnection marks it ready and reports
 * OK, and onBillingServiceDisconnected is never called. The Context is ignored, launchBillingFlow
 * opens no purchase screen, and consumeAsync answers ITEM_NOT_OWNED for every token.
 */
public class BillingClient {
    public interface BillingResponse {
        int OK = 0;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        handler.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        if (SkuType.INAPP.equals(params.type)) {
            for (SkuDetails details : SkuDetails.catalogue()) {
                if (params.skus.contains(details.getSku())) found.add(details);
            }
        }
        handler.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, found));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> purchasesListener.onPurchasesUpdated(BillingResponse.SERVICE_UNAVAILABLE, null));
        return BillingResponse.SERVICE_UNAVAILABLE;
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        handler.post(() -> listener.onPurchaseHistoryResponse(BillingResponse.OK, new ArrayList<>()));
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        handler.post(() -> listener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken));
    }
}
