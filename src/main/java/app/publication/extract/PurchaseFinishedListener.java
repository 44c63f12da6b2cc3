package app.publication.extract;

import app.billing.IabHelper;
import app.dialog.MessageDialogFragment;

import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.nimbl.educatorsolutions.R;

/**
 * The end of a publication's purchase: a bought publication is fetched again from the server,
 * which then lists it as the user's; otherwise a message says it was not bought and it stays for
 * sale.
 */
public class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
    public final PurchasingFragment fragment;
    public final String code;

    public PurchaseFinishedListener(PurchasingFragment fragment, String code) {
        this.fragment = fragment;
        this.code = code;
    }

    @Override
    public void onIabPurchaseFinished(boolean success, String sku) {
        PublicationListActivity activity = (PublicationListActivity) fragment.getActivity();
        if(activity == null) {
            return;
        }
        if(success) {
            activity.refreshPublications(true);
        }
        else {
            MessageDialogFragment.showMessage(fragment, activity.getString(R.string.library_purchase_failed_title), activity.getString(R.string.library_purchase_failed_message));
        }
    }
}
