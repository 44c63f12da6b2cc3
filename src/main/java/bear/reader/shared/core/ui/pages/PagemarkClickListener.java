package bear.reader.shared.core.ui.pages;

import android.view.View;

import app.storage.PagemarkRecord;

import uk.co.dalnotra.reader.ui.pager.PagesPagerAdapter;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/**
 * Offers to remove a pagemark when its icon on a page is tapped.
 */
public class PagemarkClickListener implements View.OnClickListener {
    public final PagemarkRecord pagemark;

    public PagemarkClickListener(PagesPagerAdapter adapter, PagemarkRecord pagemark) {
        this.pagemark = pagemark;
    }

    @Override
    public void onClick(View view) {
        ReaderActivity.findReaderActivity(view.getContext()).onPagemarkRemoveRequested(pagemark);
    }
}
