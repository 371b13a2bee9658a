package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play billing library's processor. No store is reached and the user is unpaid:
 * there is no listing and no purchase, and a purchase attempt ends in the handler's billing
 * error. Initialization reports back later (posted), as a service binding does. Only a test's own
 * call to addListing or completePurchase adds a listing or a purchase.
 */
public class BillingProcessor {
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IBillingHandler handler;
    private final Map<String, SkuDetails> listings = new HashMap<>();
    private final Set<String> purchases = new HashSet<>();

    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseData purchaseData);

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public BillingProcessor(Context context, IBillingHandler handler) {
        this.handler = handler;
    }

    public void initialize() {
        mainHandler.post(handler::onBillingInitialized);
    }

    public boolean isPurchased(String productId) {
        return purchases.contains(productId);
    }

    /** The store listing of a product, or null. */
    public SkuDetails p(String productId) {
        return listings.get(productId);
    }

    /** Buys a product: no store answers here, so the attempt ends as cancelled. */
    public boolean H(Activity activity, String productId) {
        mainHandler.post(() -> handler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, null));
        return false;
    }

    /** No store activity is ever started here, so no result is billing's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void addListing(String productId, SkuDetails details) {
        listings.put(productId, details);
    }

    public void completePurchase(String productId) {
        purchases.add(productId);
        handler.onProductPurchased(productId, new PurchaseData());
    }
}
