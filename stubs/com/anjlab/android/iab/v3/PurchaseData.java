package com.anjlab.android.iab.v3;

/**
 * Stand-in for the billing library's purchase record, which the app only hands on.
 */
public class PurchaseData {
}
