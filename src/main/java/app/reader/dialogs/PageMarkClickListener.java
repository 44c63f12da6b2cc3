/*
 * Handles a pick in the pagemark dialog. Here which is the chosen row's index in the dialog's
 * adapter. A mark that the adapter already holds for the page is ignored; otherwise, a row with
 * the publication code, page id and mark is inserted into the pagemarks table.
 */
package app.reader.dialogs;

import android.content.ContentValues;
import android.content.DialogInterface;

import app.reader.util.ReaderUtils;
import app.storage.Pagemark;
import app.storage.PagemarkColumn;

/**
 * Stores the mark chosen in a {@link PageMarkDialog} on the dialog's page, unless the page
 * already has it.
 */
public class PageMarkClickListener implements DialogInterface.OnClickListener {
    public final PageMarkDialog dialog;

    public PageMarkClickListener(PageMarkDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        PageMarkDialog.PageMarkAdapter adapter = PageMarkDialog.adapterOf(dialog);
        Pagemark mark = adapter.getItem(which);
        if (PageMarkDialog.PageMarkAdapter.marksOf(adapter).contains(mark)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(PagemarkColumn.PUBLICATION_CODE.columnName, PageMarkDialog.publicationOf(dialog).code);
        values.put(PagemarkColumn.PAGE_ID.columnName, PageMarkDialog.currentPageOf(dialog).id);
        // The mark is stored as its enum ordinal, so reordering the Pagemark constants would
        // change what stored rows mean.
        values.put(PagemarkColumn.MARK.columnName, mark.ordinal());
        ReaderUtils.pagemarkStore().insert("pagemarks", values);
    }
}
