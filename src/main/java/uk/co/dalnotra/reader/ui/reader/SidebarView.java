package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.content.PageInfo;
import edu.reader.app.core.ui.reader.NoteEditorRequest;
import edu.reader.app.core.ui.reader.NoteEditorViewFactory;
import edu.reader.app.core.ui.reader.OpenReason;
import uk.nimbl.educatorsolutions.R;

/**
 * The reader's sidebar: publication header, chapters, the contents of one chapter, the global
 * note and pagemark lists, and the note editor, which opens below the header.
 */
public class SidebarView extends LinearLayout {

    /** The editor goes after the header's toolbar, title and subtitle. */
    public static final int EDITOR_INDEX = 3;

    public NoteEditorViewFactory noteEditorViewFactory;

    public SidebarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoteEditorViewFactory(NoteEditorViewFactory factory) {
        noteEditorViewFactory = factory;
    }

    public ChapterListView getChapterList() {
        return (ChapterListView) findViewById(R.id.reader_chapter_list_view);
    }

    public ChapterContentsView getChapterContents() {
        return (ChapterContentsView) findViewById(R.id.reader_chapter_contents_view);
    }

    public void showPage(PageInfo.Page page, OpenReason reason) {
        getChapterList().checkChapter(page.chapter);
    }

    /** The chapter list follows the chapter that the contents show. */
    public void updateChapter() {
        getChapterList().checkChapter(getChapterContents().chapter);
    }

    public void resetSelection() {
        ((ListView) findViewById(R.id.reader_global_notes_view)).clearChoices();
        ((ListView) findViewById(R.id.reader_global_pagemarks_view)).clearChoices();
    }

    public void showNoteEditor(NoteEditorRequest.Request request) {
        addView(noteEditorViewFactory.createView(this, request), EDITOR_INDEX);
    }

    public boolean isNoteEditorOpen() {
        return noteEditorViewFactory.isOpen();
    }

    /** Closes an open editor (an emptied note is then deleted); false when none was open. */
    public boolean dismissEditor() {
        return noteEditorViewFactory.dismiss();
    }

    /** An open editor's note and text are kept and the editor opens again with them. */
    public void saveState(Bundle outState) {
        NoteEditorViewFactory factory = noteEditorViewFactory;
        if (factory.isOpen()) {
            outState.putLong("note_editor_id", factory.request.localId);
            outState.putString("note_editor_text", factory.textView.getText().toString());
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("note_editor_id")) {
            showNoteEditor(new NoteEditorRequest.Request(savedInstanceState.getLong("note_editor_id"),
                    savedInstanceState.getString("note_editor_text")));
        }
    }

    /** Nothing to take up again: the lists are refilled by the loaders. */
    public void resume() {
    }

    /** Nothing to write: the open editor writes each change of its text as it is typed. */
    public void pause() {
    }

    /** Nothing to write, as in pause. */
    public void stop() {
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }
}
