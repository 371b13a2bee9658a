package com.dalmevia.callmaster.util;

import android.content.Context;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One per process. Holds the billing processor and tells whether the user bought VIP, which is
 * what removes the ads. Billing's callbacks are handed on to every listener.
 */
public class AdManager implements BillingProcessor.IBillingHandler {
    private static final String VIP_PRODUCT_ID = "item_vip";
    private static AdManager instance;

    private final List<BillingListener> listeners = new CopyOnWriteArrayList<>();
    private BillingProcessor billingProcessor;
    private boolean billingInitialized;

    public interface BillingListener {
        void onBillingError();

        void onProductPurchased(PurchaseData purchaseData);

        void onBillingInitialized();
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void init(Context context) {
        billingInitialized = false;
        billingProcessor = new BillingProcessor(context, this);
        billingProcessor.initialize();
    }

    public boolean isInitialized() {
        return billingProcessor != null;
    }

    public boolean isVip() {
        return billingProcessor != null && billingProcessor.isPurchased(VIP_PRODUCT_ID);
    }

    /** The VIP item is what removes the ads. */
    public boolean isAdFree() {
        return isVip();
    }

    /** Whether the ad-free state was checked with the store, that is billing has initialized. */
    public boolean isAdFreeVerified() {
        return billingInitialized;
    }

    /** A listener added after billing has initialized is told so at once. */
    public void addBillingListener(BillingListener listener) {
        listeners.add(listener);
        if (billingInitialized) {
            listener.onBillingInitialized();
        }
    }

    public void removeBillingListener(BillingListener listener) {
        listeners.remove(listener);
    }

    public BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }

    @Override
    public void onProductPurchased(String productId, PurchaseData purchaseData) {
        for (BillingListener listener : listeners) {
            listener.onProductPurchased(purchaseData);
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        for (BillingListener listener : listeners) {
            listener.onBillingError();
        }
    }

    @Override
    public void onBillingInitialized() {
        billingInitialized = true;
        for (BillingListener listener : listeners) {
            listener.onBillingInitialized();
        }
    }
}
