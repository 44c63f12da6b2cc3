/*
 * Adapts the publication's chapter list for a list view. Positions index straight into
 * publication.chapters, ids are the positions themselves, and each row is the built-in one-line
 * activated text item showing the chapter title.
 */
package edu.reader.app.core.ui.reader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.content.PageInfo;
import app.content.Publication;

/**
 * The publication's chapters in the sidebar: a tap shows a chapter's first page, a long press
 * opens its contents without leaving the page.
 */
public class ChapterListAdapter extends BaseAdapter {

    public interface ChapterSelectionListener {
        void onChapterSelected(PageInfo chapter);
        void onChapterOpened(PageInfo chapter);
    }

    public final Publication publication;
    public final ChapterSelectionListener listener;

    public ChapterListAdapter(Publication publication, ChapterSelectionListener listener) {
        this.publication = publication;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return publication.chapters.size();
    }

    @Override
    public PageInfo getItem(int position) {
        return publication.chapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Because ids are positions, they are not stable when the chapter list changes.
        return position;
    }

    @Override
    public View getView(int position, View reuseView, ViewGroup parent) {
        // A recycled row is reused as it is. The built-in activated layout's root is a TextView,
        // which is why both casts hold.
        TextView view = (TextView) reuseView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_activated_1, parent, false);
        }
        // The title is set on every call, so a recycled row never keeps the text of an earlier
        // chapter.
        view.setText(getItem(position).title);
        return view;
    }
}
