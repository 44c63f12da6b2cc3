/*
 * Stand-in for Google Play's in-app billing service, a store service that cannot run here. It
 * answers unpaid: the user owns nothing, and the purchase screen it hands out takes no payment.
 */
package com.android.vending.billing;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The billing calls that {@code app.billing.IabHelper} makes.
 */
public final class InAppBillingService {
    /** The response code of a completed purchase. */
    public static final int RESULT_OK = 0;

    private InAppBillingService() {
    }

    /** Billing is offered on this device. */
    public static boolean isBillingSupported(String packageName) {
        return true;
    }

    /** The SKUs the user has bought: none. */
    public static List<String> getPurchases(String packageName) {
        return new ArrayList<String>();
    }

    /** The intent of the purchase screen for one SKU. */
    public static Intent getBuyIntent(String packageName, String sku, String developerPayload) {
        return new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("developerPayload", developerPayload);
    }
}
