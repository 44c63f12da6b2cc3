/*
 * Handles a tap on a library row. The row's position picks the publication from the activity's
 * list adapter, and the activity then opens that publication.
 */
package app.publication.extract;

import android.view.View;
import android.widget.AdapterView;

import app.storage.ModuleRepository;

import uk.co.dalnotra.reader.ui.library.PublicationListActivity;

/**
 * Opens the publication of the tapped library row.
 */
public class PublicationClickListener implements AdapterView.OnItemClickListener {
    public final PublicationListActivity activity;

    public PublicationClickListener(PublicationListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items are cast to ModuleRepository.Publication, and the clicked position
        // indexes the adapter directly.
        ModuleRepository.Publication publication = (ModuleRepository.Publication) PublicationListActivity.getAdapter(activity).getItem(position);
        PublicationListActivity.showPublication(activity, publication);
    }
}
