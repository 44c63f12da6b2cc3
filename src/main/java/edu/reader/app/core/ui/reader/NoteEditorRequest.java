package edu.reader.app.core.ui.reader;

/**
 * What the sidebar's note editor is opened with, and who hears of its edits.
 */
public class NoteEditorRequest {

    /** The note to edit: its local id and the text it has. */
    public static class Request {
        public final long localId;
        public final String text;

        public Request(long localId, String text) {
            this.localId = localId;
            this.text = text;
        }
    }

    /**
     * Hears of the editor's edits; updated tells whether the text differs from the one the
     * editor was opened with.
     */
    public interface NoteEditListener {
        /** The text changed while the editor is open. */
        void onNoteUpdated(long localId, String text, boolean updated);
        /** The editor was closed without its save or delete button. */
        void onNoteEditorClosed(long localId, String text, boolean updated);
        void onNoteSaved(long localId, String text, boolean updated);
        void onNoteDeleted(long localId);
    }
}
