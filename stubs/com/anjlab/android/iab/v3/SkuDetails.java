package com.anjlab.android.iab.v3;

/**
 * Stand-in for the billing library's store listing of a product: c is its title, d its
 * description.
 */
public class SkuDetails {
    public final String c;
    public final String d;

    public SkuDetails(String title, String description) {
        c = title;
        d = description;
    }
}
