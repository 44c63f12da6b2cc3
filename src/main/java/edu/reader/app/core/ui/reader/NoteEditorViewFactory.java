package edu.reader.app.core.ui.reader;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import uk.nimbl.educatorsolutions.R;

/**
 * Makes the sidebar's note editor, one at a time, and reports its edits to the reader: each
 * change of text, save, delete, and a close by other means ({@link #dismiss}). Saving, deleting
 * and dismissing take the editor out of its parent.
 */
public class NoteEditorViewFactory implements TextWatcher, View.OnClickListener {
    public final NoteEditorRequest.NoteEditListener listener;
    public NoteEditorRequest.Request request;
    public View editor;
    public EditText textView;

    public NoteEditorViewFactory(NoteEditorRequest.NoteEditListener listener) {
        this.listener = listener;
    }

    /** Inflates the editor for the request into parent (not attached); an open one is dismissed. */
    public View createView(ViewGroup parent, NoteEditorRequest.Request request) {
        dismiss();
        editor = LayoutInflater.from(parent.getContext()).inflate(R.layout.reader_note_editor, parent, false);
        textView = (EditText) editor.findViewById(R.id.reader_note_editor_text);
        textView.setText(request.text);
        textView.addTextChangedListener(this);
        editor.findViewById(R.id.reader_note_editor_save).setOnClickListener(this);
        editor.findViewById(R.id.reader_note_editor_delete).setOnClickListener(this);
        this.request = request;
        return editor;
    }

    public boolean isOpen() {
        return request != null;
    }

    /** Closes an open editor and reports it; false when none was open. */
    public boolean dismiss() {
        if (request == null) {
            return false;
        }
        NoteEditorRequest.Request closed = request;
        String text = close();
        listener.onNoteEditorClosed(closed.localId, text, !text.equals(closed.text));
        return true;
    }

    /** Takes the editor out of its parent and gives its text. */
    public String close() {
        String text = textView.getText().toString();
        request = null;
        if (editor.getParent() != null) {
            ((ViewGroup) editor.getParent()).removeView(editor);
        }
        return text;
    }

    @Override
    public void onClick(View view) {
        NoteEditorRequest.Request closed = request;
        String text = close();
        if (view.getId() == R.id.reader_note_editor_save) {
            listener.onNoteSaved(closed.localId, text, !text.equals(closed.text));
        } else {
            listener.onNoteDeleted(closed.localId);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (request != null) {
            String text = editable.toString();
            listener.onNoteUpdated(request.localId, text, !text.equals(request.text));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
