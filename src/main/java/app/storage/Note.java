package app.storage;

import app.content.PageInfo;

/**
 * A note that the user keeps on a page, as stored in the notes table. Times are in seconds.
 */
public class Note {
    public final int id;
    public final String publicationCode;
    public final PageInfo.Page page;
    /** Null once the note is deleted but its deletion not yet synced. */
    public final String content;
    public final int timestamp;
    public final int updated;
    public final boolean needsSync;
    public final Integer serverId;

    public Note(int id, String publicationCode, PageInfo.Page page, String content, int timestamp, int updated, boolean needsSync, Integer serverId) {
        this.id = id;
        this.publicationCode = publicationCode;
        this.page = page;
        this.content = content;
        this.timestamp = timestamp;
        this.updated = updated;
        this.needsSync = needsSync;
        this.serverId = serverId;
    }
}
