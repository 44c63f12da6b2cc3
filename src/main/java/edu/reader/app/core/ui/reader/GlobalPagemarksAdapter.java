/*
 * Adapts the publication's pagemarks to the sidebar list. setPagemarks swaps in the list carried
 * by PagemarksData and refreshes the view. Each row of the pager_pagemark_item layout gets the
 * icon for the mark's type and a line joining the page title with the type's name. The list starts
 * empty until pagemarks are set.
 */
package edu.reader.app.core.ui.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.content.Publication;
import app.storage.PagemarkRecord;
import edu.reader.app.core.model.PagemarksData;

import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.educatorsolutions.R;

/**
 * The sidebar's list of every pagemark in the publication: each row shows the mark's icon, its
 * page and its name.
 */
public class GlobalPagemarksAdapter extends BaseAdapter {

    /** Receives the pagemarks chosen from the list or from a page. */
    public interface PagemarkListener {
        void onPagemarkTapped(PagemarkRecord pagemark);
        void onPagemarkLongPressed(PagemarkRecord pagemark);
        void onPagemarkRemoveRequested(PagemarkRecord pagemark);
    }

    public final PagemarkListener listener;
    public List<PagemarkRecord> pagemarks = new ArrayList<>();

    public GlobalPagemarksAdapter(Publication publication, PagemarkListener listener) {
        this.listener = listener;
    }

    public void setPagemarks(PagemarksData data) {
        // The list is held by reference, so only another call to setPagemarks refreshes the rows.
        pagemarks = data.pagemarks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pagemarks.size();
    }

    @Override
    public PagemarkRecord getItem(int position) {
        return pagemarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Unlike the notes list, ids here are positions, so they shift when marks are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View reuseView, ViewGroup parent) {
        Context context = parent.getContext();
        View view = reuseView;
        if (view == null) {
            // A recycled row is refilled in full below, so no old icon or text stays on it.
            view = LayoutInflater.from(context).inflate(R.layout.pager_pagemark_item, parent, false);
        }
        // Both the icon and the label follow the mark's type: the drawable comes from the reader
        // activity, the name from the type's title resource.
        PagemarkRecord pagemark = getItem(position);
        ((ImageView) view.findViewById(R.id.mark_list_item_icon)).setImageDrawable(
                ReaderActivity.getPagemarkIcon(context, pagemark.type, false));
        ((TextView) view.findViewById(R.id.mark_list_item_text)).setText(
                pagemark.page.title + ": " + context.getString(pagemark.type.titleRes));
        return view;
    }
}
