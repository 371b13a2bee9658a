package com.anjlab.android.iab.v3;

/**
 * Stand-in for the billing library's purchase record: the product that was bought.
 */
public class PurchaseData {
    public final String productId;

    public PurchaseData(String productId) {
        this.productId = productId;
    }
}
