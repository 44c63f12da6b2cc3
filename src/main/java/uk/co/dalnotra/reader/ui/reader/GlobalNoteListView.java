package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import edu.reader.app.core.ui.reader.GlobalNotesAdapter;

/**
 * The sidebar's list of notes: tapping a note opens it in the note editor on its page.
 */
public class GlobalNoteListView extends ListView implements AdapterView.OnItemClickListener {

    public GlobalNoteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GlobalNotesAdapter adapter = (GlobalNotesAdapter) getAdapter();
        adapter.listener.editNoteFromList(adapter.getItem(position));
    }
}
