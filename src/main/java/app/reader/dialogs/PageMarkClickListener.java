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
        Pagemark mark = dialog.adapter.getItem(which);
        if (mark == null || dialog.adapter.marks.contains(mark)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(PagemarkColumn.PUBLICATION_CODE.columnName, dialog.publication.code);
        values.put(PagemarkColumn.PAGE_ID.columnName, dialog.currentPage.id);
        values.put(PagemarkColumn.MARK.columnName, mark.ordinal());
        ReaderUtils.pagemarkStore().insert("pagemarks", values);
    }
}
