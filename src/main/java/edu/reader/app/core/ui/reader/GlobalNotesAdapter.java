/*
 * Adapts the publication's notes to the sidebar list. setNotes swaps in the list carried by
 * NotesData and refreshes the view, and each row shows the note's page title above its content in
 * the built-in two-line layout. The list starts empty, so the sidebar shows no rows until notes
 * are set.
 */
package edu.reader.app.core.ui.reader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.content.Publication;
import app.storage.Note;
import edu.reader.app.core.model.NotesData;

import java.util.ArrayList;
import java.util.List;

/**
 * The sidebar's list of every note in the publication: each row shows the note's page and text.
 */
public class GlobalNotesAdapter extends BaseAdapter {

    /** Receives the notes chosen from the list. */
    public interface NoteListener {
        void editNoteFromList(Note note);
        void onNoteDoubleTapped(Note note);
    }

    public final NoteListener listener;
    public List<Note> notes = new ArrayList<>();

    public GlobalNotesAdapter(Publication publication, NoteListener listener) {
        this.listener = listener;
    }

    public void setNotes(NotesData data) {
        // The list is taken by reference and not copied, so changes made to it later show only at
        // the next refresh.
        notes = data.notes;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Note getItem(int position) {
        return notes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the notes' own ids rather than positions, so a note keeps its id when the
        // notes before it change.
        return notes.get(position).id;
    }

    @Override
    public View getView(int position, View reuseView, ViewGroup parent) {
        View view = reuseView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // Both text lines are set on every call, so a recycled row shows nothing of its earlier
        // note.
        Note note = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(note.page.title);
        ((TextView) view.findViewById(android.R.id.text2)).setText(note.content);
        return view;
    }
}
