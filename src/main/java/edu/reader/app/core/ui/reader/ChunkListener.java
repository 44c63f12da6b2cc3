package edu.reader.app.core.ui.reader;

import android.view.View;

import app.content.PageInfo;

/**
 * Clicks on a section row of the chapter contents; the row carries its section as its tag.
 */
public class ChunkListener implements View.OnClickListener {

    public interface ChunkSelectionListener {
        void onChunkSelected(PageInfo.Section chunk);
    }

    public final ChunkSelectionListener listener;

    public ChunkListener(ChunkSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.onChunkSelected((PageInfo.Section) view.getTag());
    }
}
