/*
 * A single-choice chapter list that forwards its clicks to the listener held by its
 * ChapterListAdapter: a tap calls onChapterSelected and a long press calls onChapterOpened. Both
 * handlers and checkChapter cast the adapter, so one must be set before use.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.content.PageInfo;
import edu.reader.app.core.ui.reader.ChapterListAdapter;

/**
 * The sidebar's list of chapters; the chapter of the current page is checked.
 */
public class ChapterListView extends ListView
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public ChapterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    public void checkChapter(PageInfo chapter) {
        ChapterListAdapter adapter = (ChapterListAdapter) getAdapter();
        // The checked row is the chapter's position in publication.chapters, so the adapter's rows
        // must follow that order. indexOf gives -1 for a chapter that is not in the list.
        setItemChecked(adapter.publication.chapters.indexOf(chapter), true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ChapterListAdapter adapter = (ChapterListAdapter) getAdapter();
        adapter.listener.onChapterSelected(adapter.getItem(position));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ChapterListAdapter adapter = (ChapterListAdapter) getAdapter();
        adapter.listener.onChapterOpened(adapter.getItem(position));
        // Returning true consumes the long press, so no ordinary click is reported for the same
        // touch.
        return true;
    }
}
