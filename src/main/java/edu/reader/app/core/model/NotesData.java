package edu.reader.app.core.model;

import app.content.PageInfo;
import app.storage.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * The publication's notes as the reader loads them, in the order they were stored.
 */
public class NotesData {
    public final List<Note> notes;

    public NotesData(List<Note> notes) {
        this.notes = notes;
    }

    /** The notes on one page, in load order. */
    public List<Note> forPage(PageInfo.Page page) {
        List<Note> result = new ArrayList<>();
        for (Note note : notes) {
            if (note.page == page) {
                result.add(note);
            }
        }
        return result;
    }
}
