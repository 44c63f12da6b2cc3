package edu.reader.app.core.ui.reader;

import android.view.View;

import app.storage.Note;
import app.storage.PagemarkRecord;

/**
 * Clicks on the note and pagemark rows of a section in the chapter contents; a row carries its
 * note or pagemark as its tag and opens its page.
 */
public class PageListener implements View.OnClickListener {

    public interface PageSelectionListener {
        void editNoteFromList(Note note);
        void onPagemarkTapped(PagemarkRecord pagemark);
    }

    public final PageSelectionListener listener;

    public PageListener(PageSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        Object item = view.getTag();
        if (item instanceof Note) {
            listener.editNoteFromList((Note) item);
        } else {
            listener.onPagemarkTapped((PagemarkRecord) item);
        }
    }
}
