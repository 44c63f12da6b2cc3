package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.List;

/**
 * Helper over Google Play in-app billing: queries the SKUs the user owns, starts a purchase and
 * reads its result. One operation runs at a time; listeners are called on the main thread.
 */
public class IabHelper {
    /** Thrown when another billing operation is still running. */
    public static class BusyException extends Exception {
    }

    /** Thrown when billing is not available on this device. */
    public static class NotInitialisedException extends Exception {
    }

    /** Receives the SKUs the user owns. */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(List<String> ownedSkus);
    }

    /** Receives the end of a purchase: success only when the SKU was bought. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(boolean success, String sku);
    }

    public final String packageName;
    public final boolean setupDone;
    public boolean asyncInProgress;
    public String purchaseSku;
    public OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        this.packageName = context.getPackageName();
        this.setupDone = InAppBillingService.isBillingSupported(packageName);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) throws BusyException, NotInitialisedException {
        startOperation();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                listener.onQueryInventoryFinished(InAppBillingService.getPurchases(packageName));
            }
        });
    }

    /**
     * Opens the purchase screen for the SKU; its result comes back to the activity's
     * onActivityResult under requestCode, which hands it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws BusyException, NotInitialisedException {
        startOperation();
        purchaseSku = sku;
        purchaseListener = listener;
        activity.startActivityForResult(InAppBillingService.getBuyIntent(packageName, sku, extraData), requestCode);
    }

    /**
     * Ends the running purchase: it succeeded only when the screen returned OK and the service
     * lists the SKU as bought. Does nothing when no purchase was running.
     */
    public void handleActivityResult(int resultCode, Intent data) throws NotInitialisedException {
        if(!setupDone) {
            throw new NotInitialisedException();
        }
        if(purchaseListener == null) {
            return;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        asyncInProgress = false;
        boolean paid = resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra("RESPONSE_CODE", -1) == InAppBillingService.RESULT_OK
                && InAppBillingService.getPurchases(packageName).contains(purchaseSku);
        listener.onIabPurchaseFinished(paid, purchaseSku);
    }

    private void startOperation() throws BusyException, NotInitialisedException {
        if(!setupDone) {
            throw new NotInitialisedException();
        }
        if(asyncInProgress) {
            throw new BusyException();
        }
        asyncInProgress = true;
    }
}
