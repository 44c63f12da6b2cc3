package app.publication.extract;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.billing.IabHelper;
import app.storage.ModuleRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's retained link to Google Play billing. After each refresh of the list it asks
 * which SKUs the user owns; a publication on offer (status 11) that is not owned becomes buyable
 * (status 13) under its code as SKU.
 */
public class PurchasingFragment extends Fragment {
    public IabHelper iabHelper;

    public final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(List<String> ownedSkus) {
            for(ModuleRepository.Publication p : ModuleRepository.loadAll().values()) {
                if(p.status == 11 && !ownedSkus.contains(p.code)) {
                    p.sku = p.code;
                    p.setStatus(13);
                    p.save();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        iabHelper = new IabHelper(getActivity());
    }

    /**
     * Called when the library has applied the server's list; fullSync also asks for SKU details.
     */
    public void onPublicationsRefreshed(boolean fullSync) {
        List<String> skus = new ArrayList<String>();
        for(ModuleRepository.Publication p : ModuleRepository.loadAll().values()) {
            if(p.status == 11) {
                skus.add(p.code);
            }
        }
        try {
            iabHelper.queryInventoryAsync(fullSync, skus, inventoryListener);
        }
        catch(IabHelper.BusyException | IabHelper.NotInitialisedException ignore) {}
    }
}
