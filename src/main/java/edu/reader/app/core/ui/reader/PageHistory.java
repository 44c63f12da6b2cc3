package edu.reader.app.core.ui.reader;

import android.os.Bundle;

import app.content.PageInfo;

import java.util.ArrayList;

/**
 * The ids of the pages shown before the current one, newest last, for the back button. A null
 * entry (no page before) ends the reader.
 */
public class PageHistory {
    public ArrayList<String> history = new ArrayList<String>();

    /**
     * Going back and restoring a recreated reader add nothing: the first would make back return
     * forth again, the second would put the restored page on top of its own history.
     */
    public void push(PageInfo.Page previousPage, OpenReason reason) {
        if (reason == OpenReason.BACK_BUTTON_PRESSED || reason == OpenReason.RECREATED_ACTIVITY) {
            return;
        }
        history.add(previousPage == null ? null : previousPage.id);
    }

    public void restoreState(Bundle savedInstanceState) {
        history = savedInstanceState.getStringArrayList("page_id_history");
    }
}
