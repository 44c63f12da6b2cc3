package edu.reader.app.core.model;

import app.content.PageInfo;
import app.storage.PagemarkRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The publication's pagemarks as the reader loads them, in the order they were stored.
 */
public class PagemarksData {
    public final List<PagemarkRecord> pagemarks;

    public PagemarksData(List<PagemarkRecord> pagemarks) {
        this.pagemarks = pagemarks;
    }

    /** The pagemarks on one page, in load order. */
    public List<PagemarkRecord> forPage(PageInfo.Page page) {
        List<PagemarkRecord> result = new ArrayList<>();
        for (PagemarkRecord pagemark : pagemarks) {
            if (pagemark.page == page) {
                result.add(pagemark);
            }
        }
        return result;
    }
}
