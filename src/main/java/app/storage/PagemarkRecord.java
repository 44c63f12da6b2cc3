package app.storage;

import app.content.PageInfo;

/**
 * A pagemark stored on a page: its page and its type.
 */
public class PagemarkRecord {
    public final int id;
    public final String publicationCode;
    public final PageInfo.Page page;
    public final Pagemark type;
    public final int timestamp;

    public PagemarkRecord(int id, String publicationCode, PageInfo.Page page, Pagemark type, int timestamp) {
        this.id = id;
        this.publicationCode = publicationCode;
        this.page = page;
        this.type = type;
        this.timestamp = timestamp;
    }
}
