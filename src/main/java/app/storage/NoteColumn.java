package app.storage;

/**
 * The columns of the notes table. Queries list them in this order, and readers index cursor
 * columns by ordinal.
 */
public enum NoteColumn {
    ID("_id"),
    PUBLICATION_CODE("publication_code"),
    PAGE_ID("page_id"),
    NOTE("note"),
    CREATED("created"),
    UPDATED("updated"),
    NEEDS_SYNC("needs_sync"),
    SERVER_ID("server_id");

    public final String columnName;

    NoteColumn(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String toString() {
        return columnName;
    }
}
