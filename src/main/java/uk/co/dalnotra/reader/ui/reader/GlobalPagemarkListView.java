/*
 * Forwards taps and long presses on pagemark rows to the listener of its GlobalPagemarksAdapter,
 * passing the pagemark at the touched position. The adapter must be set before the first touch,
 * since both handlers cast it.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import edu.reader.app.core.ui.reader.GlobalPagemarksAdapter;

/**
 * The sidebar's list of pagemarks: tapping one shows its page, a long press offers to remove it.
 */
public class GlobalPagemarkListView extends ListView
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public GlobalPagemarkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GlobalPagemarksAdapter adapter = (GlobalPagemarksAdapter) getAdapter();
        adapter.listener.onPagemarkTapped(adapter.getItem(position));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        GlobalPagemarksAdapter adapter = (GlobalPagemarksAdapter) getAdapter();
        adapter.listener.onPagemarkLongPressed(adapter.getItem(position));
        // Returning true consumes the long press, so no tap is reported for the same touch.
        return true;
    }
}
