package app.storage;

/**
 * The columns of the pagemarks table. Queries list them in this order, and readers index cursor
 * columns by ordinal.
 */
public enum PagemarkColumn {
    ID("_id"),
    PUBLICATION_CODE("publication_code"),
    PAGE_ID("page_id"),
    MARK("mark"),
    CREATED("created");

    public final String columnName;

    PagemarkColumn(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String toString() {
        return columnName;
    }
}
