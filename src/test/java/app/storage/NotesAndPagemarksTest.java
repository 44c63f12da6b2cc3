/*
 * Tests note and pagemark storage through ReaderUtils: inserting, reading rows back into Note and
 * PagemarkRecord objects, editing, deleting, and the pagemark Loader. Reads resolve page ids
 * through the installed "history" publication, so a row whose publication or page is not found
 * reads as null.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.Loader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.content.Publication;
import app.reader.util.ReaderUtils;
import stubs.mobapi.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NotesAndPagemarksTest {
    Publication pub;

    @Before
    public void setUp() throws Exception {
        pub = StandIn.install("history");
    }

    /** A new note as the reader inserts it: empty text, never updated. */
    long newNote(String pageId) {
        ContentValues values = new ContentValues();
        values.put(NoteColumn.PUBLICATION_CODE.columnName, pub.code);
        values.put(NoteColumn.PAGE_ID.columnName, pageId);
        values.put(NoteColumn.NOTE.columnName, "");
        values.put(NoteColumn.NEEDS_SYNC.columnName, 0);
        values.putNull(NoteColumn.SERVER_ID.columnName);
        values.putNull(NoteColumn.UPDATED.columnName);
        // Returns the new row id, which the tests then use to read, edit or delete the note.
        return ReaderUtils.insertNote(values);
    }

    Note readNote(long id) {
        // The lookup appends a WHERE clause to the shared select query so readNote gets the
        // columns it expects.
        Cursor cursor = ReaderUtils.notesStore().rawQuery(ReaderUtils.getNotesSelectQuery() + " WHERE _id = ?", new String[]{String.valueOf(id)});
        try {
            // With no matching row the result is null without calling readNote.
            return cursor.moveToFirst() ? ReaderUtils.readNote(pub, cursor) : null;
        } finally {
            // Closed in finally so the cursor is released even if readNote throws.
            cursor.close();
        }
    }

    @Test
    public void noteIsWrittenEditedAndDeleted() {
        long untouched = newNote("c1/s1/p1");
        // A note with empty text that was never edited is removed outright rather than kept for
        // sync.
        ReaderUtils.deleteNote(untouched);
        assertNull(readNote(untouched));

        long id = newNote("c1/s1/p2");
        // Editing sets the sync flag and an updated time, both checked below.
        ReaderUtils.updateNoteText(id, "Streams join");
        Note note = readNote(id);
        assertEquals("Streams join", note.content);
        assertEquals("c1/s1/p2", note.page.id);
        assertTrue(note.needsSync);
        assertTrue(note.updated > 0);

        // An edited note stays, with null text, so that its deletion is synced.
        ReaderUtils.deleteNote(id);
        note = readNote(id);
        assertNull(note.content);
        assertTrue(note.needsSync);
    }

    @Test
    public void noteOfAnotherPublicationOrMissingPageReadsAsNull() {
        // Page c9 is not in the publication, so the stored row reads as null.
        long missingPage = newNote("c9/s1/p1");
        assertNull(readNote(missingPage));
        ContentValues values = new ContentValues();
        // The page exists in "history", but the row belongs to another publication, so it also
        // reads as null.
        values.put(NoteColumn.PUBLICATION_CODE.columnName, "other");
        values.put(NoteColumn.PAGE_ID.columnName, "c1/s1/p1");
        assertNull(readNote(ReaderUtils.insertNote(values)));
    }

    void mark(String pageId, Pagemark mark) {
        ContentValues values = new ContentValues();
        values.put(PagemarkColumn.PUBLICATION_CODE.columnName, pub.code);
        values.put(PagemarkColumn.PAGE_ID.columnName, pageId);
        // The mark is stored as the enum's ordinal.
        values.put(PagemarkColumn.MARK.columnName, mark.ordinal());
        ReaderUtils.pagemarkStore().insert("pagemarks", values);
    }

    @Test
    public void pagemarksAreStoredReadAndDeletedOneByOne() {
        mark("c1/s1/p1", Pagemark.KNOW);
        mark("c1/s1/p1", Pagemark.IMPORTANT);
        mark("c1/s1/p2", Pagemark.KNOW);
        // Deletion matches code, page and mark together, so only the KNOW mark on p1 goes;
        // IMPORTANT on p1 and KNOW on p2 stay.
        ReaderUtils.deletePagemark(pub.code, "c1/s1/p1", Pagemark.KNOW.ordinal());

        // Ordering by page id puts the remaining p1 mark before the p2 mark.
        Cursor cursor = ReaderUtils.pagemarkStore().rawQuery(ReaderUtils.getPagemarksSelectQuery() + " ORDER BY page_id", null);
        List<PagemarkRecord> marks = new ArrayList<>();
        while (cursor.moveToNext()) {
            marks.add(ReaderUtils.readPagemark(pub, cursor));
        }
        cursor.close();
        assertEquals(2, marks.size());
        assertEquals(Pagemark.IMPORTANT, marks.get(0).type);
        assertEquals("c1/s1/p1", marks.get(0).page.id);
        assertEquals(Pagemark.KNOW, marks.get(1).type);
        assertEquals("c1/s1/p2", marks.get(1).page.id);
    }

    @Test
    public void pagemarkLoaderDeliversThePageMarksAndLoadsAgainAfterAWrite() throws Exception {
        mark("c1/s1/p1", Pagemark.TEST);
        mark("c1/s1/p2", Pagemark.KNOW);
        // Filtered to p1, so the KNOW mark on p2 is never counted.
        Loader<Cursor> loader = ReaderUtils.queryPagemarks("publication_code = ? AND page_id = ?", new String[]{pub.code, "c1/s1/p1"});
        final List<Integer> counts = new ArrayList<>();
        loader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
            @Override
            public void onLoadComplete(Loader<Cursor> l, Cursor data) {
                counts.add(data.getCount());
            }
        });
        loader.startLoading();
        await(counts, 1);
        // Inserting through the store must make the loader deliver again, now with two rows for
        // p1.
        mark("c1/s1/p1", Pagemark.ASKHELP);
        await(counts, 2);
        assertEquals(1, (int) counts.get(0));
        assertEquals(2, (int) counts.get(1));
        // Resets the loader once both deliveries have been checked.
        loader.reset();
    }

    /**
     * Idles the main looper and sleeps 10 ms per round, up to 500 rounds or about 5 seconds,
     * stopping as soon as enough deliveries arrived; fails if the count is not then exactly the
     * size asked for.
     */
    static void await(List<Integer> counts, int size) throws InterruptedException {
        for (int i = 0; i < 500 && counts.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(size, counts.size());
    }
}
