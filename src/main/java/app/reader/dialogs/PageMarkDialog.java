/*
 * Shows a list dialog of every Pagemark type for one page and highlights the marks already stored
 * for that page. onCreateDialog resolves the publication from the host activity and the page from
 * the "page_id" argument, then starts a loader. The loader's query selects that page's pagemark
 * rows, and onLoadFinished copies their marks into the adapter's list, which getView checks to set
 * a selected background. Clicks and cancel go to listener objects that receive this dialog, and
 * static accessors expose the adapter, publication and current page outside the class.
 */
package app.reader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.content.PageInfo;
import app.content.Publication;
import app.storage.Pagemark;
import app.storage.PagemarkColumn;
import app.reader.util.ReaderUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.educatorsolutions.R;

/**
 * Dialog to allow assignment of pagemarks to a page.
 */
public class PageMarkDialog extends AppCompatDialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * All three fields are assigned in onCreateDialog; currentPage stays unset if the page id is
     * not found.
     */
    public PageMarkAdapter adapter;
    public Publication publication;
    public PageInfo.Page currentPage;

    /**
     * A public no-argument constructor lets the framework recreate the fragment; the page id
     * travels in the arguments bundle instead.
     */
    public PageMarkDialog() {
    }

    /** Adapter to handle display-related queries about the icons we're displaying. */
    static class PageMarkAdapter extends ArrayAdapter<Pagemark> {

        public final Context context;
        public final LayoutInflater inflater;

        /**
         * Marks already assigned to the current page. The loader results refill this list in
         * place.
         */
        public List<Pagemark> marks;

        public PageMarkAdapter(Context context) {
            // The layout id -1 is never used, because getView inflates its own row layout. The
            // array of all Pagemark values is the backing data.
            super(context, -1, Pagemark.values());
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.marks = new ArrayList<>();
        }

        public static List<Pagemark> marksOf(PageMarkAdapter adapter) {
            return adapter.marks;
        }

        @Override
        public int getCount() { return Pagemark.values().length; }

        @Override
        public long getItemId(int position) {
            // Ids are mark ordinals, so position 2 has id 2. Positions at or past the end get -1,
            // and getItem returns null for them.
            Pagemark[] availableMarks = Pagemark.values();
            if(availableMarks.length <=  position)
                return -1;

            return availableMarks[position].ordinal();
        }

        public Pagemark getItem(int position) {
            Pagemark[] availableMarks = Pagemark.values();
            if(availableMarks.length <=  position)
                return null;

            return availableMarks[position];
        }

        public View getView(int position, View reuseView, ViewGroup parent) {
            Pagemark mark = getItem(position);
            if(mark == null)
                return null;

            // A fresh row is inflated on every call, and reuseView is not used.
            View view = inflater.inflate(R.layout.pager_pagemark_item, parent, false);
            ImageView icon = (ImageView) view.findViewById(R.id.mark_list_item_icon);
            TextView text  = (TextView)  view.findViewById(R.id.mark_list_item_text);

            icon.setImageDrawable(ReaderActivity.getPagemarkIcon(context, mark, false));
            text.setText(mark.titleRes);
            // Example: if marks holds only the second constant, only row 1 gets the selected
            // colour, and the other rows keep the layout's default background.
            if(marks != null && marks.contains(mark))
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.material_selected_item));

            return view;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        publication = Publication.from(getActivity());

        // The fragment must be created with an arguments bundle holding "page_id".
        String pageId = getArguments().getString("page_id");
        // The loader starts only after findPage succeeds, because onCreateLoader reads
        // currentPage.id. If the page is not found, dismiss is requested but the dialog below is
        // still built, and no marks are loaded.
        try {
            currentPage = publication.findPage(pageId);
            LoaderManager.getInstance(this).initLoader(0, null, this);
        } catch (Publication.PageNotFoundException e) {
            dismiss();
        }

        adapter = new PageMarkAdapter(getActivity());

        // Present list-based dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BearDialogThemeNoMinSize);
        builder.setTitle(R.string.add_pagemark_dialog_title);
        builder.setAdapter(adapter, new PageMarkClickListener(this));
        builder.setNegativeButton(R.string.add_pagemark_dialog_cancel, new CancelListener(this));
        return builder.create();
    }

    @Override
    public void onResume() {
        // Sets the list to a fixed width from a dimension resource. This runs only on Lollipop and
        // later, and only once the list view has layout params.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Dialog dialog = getDialog();
            if (dialog instanceof AlertDialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                ListView listView = alertDialog.getListView();
                ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.width = alertDialog.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.reader_pagemark_dialog_listview_width);
                    listView.setLayoutParams(layoutParams);
                }
            }
        }
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects rows matching both the publication code and the page id. The two ? placeholders
        // bind to the array values in the same order.
        return ReaderUtils.queryPagemarks(
                String.format("%s = ? AND %s = ?",
                        PagemarkColumn.PUBLICATION_CODE.columnName, PagemarkColumn.PAGE_ID.columnName),
                new String[]{ publication.code, currentPage.id});
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Rewinds before iterating, so every row is read even if the cursor was moved earlier.
        cursor.moveToPosition(-1);
        ArrayList<Pagemark> marks = new ArrayList<>();
        while(cursor.moveToNext()) {
            // The column index comes from PagemarkColumn.MARK.ordinal(), so this relies on the
            // query returning columns in the enum's declaration order. The stored int is mapped
            // back to a constant with fromOrdinal.
            marks.add(Pagemark.fromOrdinal(cursor.getInt(PagemarkColumn.MARK.ordinal())));
        }

        // The adapter's existing list is cleared and refilled rather than replaced.
        // notifyDataSetChanged then redraws the rows with the new highlights.
        adapter.marks.clear();
        adapter.marks.addAll(marks);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    public static PageMarkAdapter adapterOf(PageMarkDialog dialog) {
        return dialog.adapter;
    }

    public static Publication publicationOf(PageMarkDialog dialog) {
        return dialog.publication;
    }

    public static PageInfo.Page currentPageOf(PageMarkDialog dialog) {
        return dialog.currentPage;
    }
}
