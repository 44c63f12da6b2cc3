package bear.reader.shared.core.ui.pages;

import android.view.View;

import app.storage.Note;

import uk.co.dalnotra.reader.ui.pager.PagesPagerAdapter;

/**
 * Opens a note when its icon on a page is tapped.
 */
public class NoteClickListener implements View.OnClickListener {
    public final PagesPagerAdapter adapter;
    public final Note note;

    public NoteClickListener(PagesPagerAdapter adapter, Note note) {
        this.adapter = adapter;
        this.note = note;
    }

    @Override
    public void onClick(View view) {
        adapter.linkListener.showNote(note);
    }
}
