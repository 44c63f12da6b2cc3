/*
 * Drives the library list's multiple-choice action mode. Each check or uncheck changes a
 * selected-row count that the activity keeps, and the mode's title is rebuilt from that count. On
 * the refresh item, the checked positions become publication codes, which go in a "pubcodes"
 * bundle to a confirmation dialog. The mode then closes and the count returns to zero.
 */
package app.publication.extract;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import app.dialog.BaseConfirmDialogFragment;

import java.util.ArrayList;

import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.nimbl.educatorsolutions.R;

/**
 * The library list's multiple-choice mode: counts the selected rows in the title and offers to
 * refresh the selected publications, after a confirmation.
 */
public class PublicationSelectionListener implements AbsListView.MultiChoiceModeListener {
    public final PublicationListActivity activity;
    public final ListView listView;

    public PublicationSelectionListener(PublicationListActivity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        if(checked) {
            PublicationListActivity.incrementSelectedCount(activity);
        }
        else {
            PublicationListActivity.decrementSelectedCount(activity);
        }
        // The title is built after the count changes, so it shows the new total.
        mode.setTitle(activity.getString(R.string.library_selected_fmt, PublicationListActivity.getSelectedCount(activity)));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.library_selection_menu, menu);
        mode.setTitle(activity.getString(R.string.library_selected_fmt, PublicationListActivity.getSelectedCount(activity)));
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Items other than refresh are not handled here, so the mode stays open for them.
        if(item.getItemId() != R.id.pub_list_selection_refresh) {
            return false;
        }
        ArrayList<String> pubcodes = new ArrayList<String>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // The array can hold positions with the value false, so only entries that are true give
        // codes; keyAt gives the list position.
        for(int i = 0; i < checked.size(); i++) {
            if(checked.valueAt(i)) {
                pubcodes.add(PublicationListActivity.getPublicationCode(activity, checked.keyAt(i)));
            }
        }
        Bundle extra = new Bundle();
        extra.putStringArrayList("pubcodes", pubcodes);
        // The dialog gets its title and message as resource ids and the collected codes under
        // "extra".
        BaseConfirmDialogFragment.Builder builder = BaseConfirmDialogFragment.builderFor(new PublicationListActivity.PublicationFetchFragment());
        builder.args.putInt("title", R.string.library_refresh_selected);
        builder.args.putInt("message", R.string.library_refresh_selected_message);
        builder.args.putBundle("extra", extra);
        builder.show(activity);
        // Finishing the mode leads to onDestroyActionMode, which resets the count.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // A new selection starts from zero; without this, the next mode's title would show the old
        // total.
        PublicationListActivity.setSelectedCount(activity, 0);
    }
}
