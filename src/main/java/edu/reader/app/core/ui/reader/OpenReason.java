package edu.reader.app.core.ui.reader;

/**
 * Why the reader shows a page; the history and the contents view act on it.
 */
public enum OpenReason {
    CREATED_ACTIVITY,
    RECREATED_ACTIVITY,
    SCROLLED_PAGER,
    BEAR_LINK_FOLLOWED,
    CHAPTER_SELECTED,
    CHUNK_SELECTED,
    PAGEMARK_SELECTED,
    EDIT_NOTE_FROM_LIST,
    BACK_BUTTON_PRESSED
}
