package edu.reader.app.core.model;

import app.content.PageInfo;
import app.storage.Pagemark2;

import java.util.ArrayList;
import java.util.List;

/**
 * The publication's pagemarks as the reader loads them, in the order they were stored.
 */
public class PagemarksData {
    public final List<Pagemark2> pagemarks;

    public PagemarksData(List<Pagemark2> pagemarks) {
        this.pagemarks = pagemarks;
    }

    /** The pagemarks on one page, in load order. */
    public List<Pagemark2> forPage(PageInfo.Page page) {
        List<Pagemark2> result = new ArrayList<>();
        for (Pagemark2 pagemark : pagemarks) {
            if (pagemark.page == page) {
                result.add(pagemark);
            }
        }
        return result;
    }
}
