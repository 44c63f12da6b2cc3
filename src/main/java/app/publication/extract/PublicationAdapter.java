/*
 * Turns the publications cursor into library rows. setCursor swaps the cursor and empties the
 * position cache; getItem reads each position's record from the cursor once and keeps it; getView
 * binds that record's title, subtitle, state text and action button. A press on the button goes to
 * the activity's onPublicationAction with the record's code.
 */
package app.publication.extract;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.storage.ModuleRepository;

import java.util.HashMap;
import java.util.Map;

import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.nimbl.educatorsolutions.R;

/**
 * The library's rows, read from the publications cursor: title, subtitle, state, and the action
 * the row offers (download, or buy for a buyable publication).
 */
public class PublicationAdapter extends BaseAdapter {

    /** Told which publication's action button was pressed. */
    public interface OnActionListener {
        void onPublicationAction(String publistCode);
    }

    public final PublicationListActivity activity;
    /**
     * Null until setCursor is called; getCount then gives 0, so the list asks for no rows.
     */
    public Cursor cursor;
    /** The records already read from the cursor, by position. */
    public final Map<Integer, ModuleRepository.Publication> cache = new HashMap<Integer, ModuleRepository.Publication>();

    public PublicationAdapter(PublicationListActivity activity) {
        this.activity = activity;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        // The new cursor may hold other records at the same positions, so without clearing, rows
        // would keep showing the old cursor's records.
        cache.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        ModuleRepository.Publication p = cache.get(position);
        // When the cursor can't move to the position, nothing is cached and the result is null.
        if(p == null && cursor.moveToPosition(position)) {
            p = ModuleRepository.readPublication(cursor);
            cache.put(position, p);
        }
        return p;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as is, so every view below is set again on each bind, button
        // visibility included, leaving nothing from its former record.
        if(row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.library_publication_row, parent, false);
        }
        final ModuleRepository.Publication p = (ModuleRepository.Publication) getItem(position);
        ((TextView) row.findViewById(R.id.publication_title)).setText(p.title);
        ((TextView) row.findViewById(R.id.publication_subtitle)).setText(p.subtitle);
        ((TextView) row.findViewById(R.id.publication_state)).setText(describeState(p));
        Button action = (Button) row.findViewById(R.id.publication_action);
        // The button shows when the record can be downloaded or has status 13; a status-13 record
        // that can also be downloaded gets the download label.
        if(p.canDownload() || p.status == 13) {
            action.setVisibility(View.VISIBLE);
            action.setText(p.canDownload() ? R.string.library_action_download : R.string.library_action_buy);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // p is final and bound per call, so each press names the record this row last
                    // showed; a recycled row gets a new listener.
                    activity.onPublicationAction(p.code);
                }
            });
        }
        else {
            action.setVisibility(View.GONE);
        }
        return row;
    }

    /**
     * The row's state: from the status for a publication that is being refreshed, on sale, locked
     * or withdrawn, else from its download state.
     */
    public String describeState(ModuleRepository.Publication p) {
        // Status wins over download state: status 12 with download state 3 shows the offer text,
        // not the installed text.
        switch(p.status) {
            case 9:
                return activity.getString(R.string.library_state_refreshing);
            case 11:
            case 12:
            case 13:
                return p.offerText != null ? p.offerText : activity.getString(R.string.library_state_for_sale);
            case 17:
                return activity.getString(R.string.library_state_unavailable);
            case 18:
                return activity.getString(R.string.library_state_locked);
        }
        switch(p.downloadState) {
            case 0:
                return activity.getString(R.string.library_state_not_downloaded);
            case 2:
            case 7:
                return activity.getString(R.string.library_state_installing);
            case 3:
                return activity.getString(R.string.library_state_installed);
            case 5:
                return activity.getString(R.string.library_state_part_installed);
            default:
                // Any download state not listed, such as 1, 4 or 6, shows as downloading.
                return activity.getString(R.string.library_state_downloading);
        }
    }
}
