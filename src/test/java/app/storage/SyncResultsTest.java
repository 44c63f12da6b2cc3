/*
 * Posts sync result objects straight to the stores, as if a server answer had arrived, and checks
 * the local rows afterwards: server ids, sync numbers stored on the publication row, rows merged
 * in from the server, and which items stay pending. Each result is built from the pending list
 * read before the simulated send, plus the server's JSON.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;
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
public class SyncResultsTest {
    Publication pub;

    @Before
    public void setUp() throws Exception {
        pub = StandIn.install("history");
    }

    /**
     * Returns the first column of the first row as a string, or null when no row matches.
     */
    static String column(String sql, String... args) {
        Cursor cursor = ReaderUtils.notesStore().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    long note(String text) {
        ContentValues values = new ContentValues();
        values.put(NoteColumn.PUBLICATION_CODE.columnName, pub.code);
        values.put(NoteColumn.PAGE_ID.columnName, "c1/s1/p1");
        values.put(NoteColumn.NOTE.columnName, text);
        // The sync flag makes each note pending, so pendingNotes picks it up.
        values.put(NoteColumn.NEEDS_SYNC.columnName, 1);
        return ReaderUtils.insertNote(values);
    }

    List<Note> pendingNotes() {
        List<Note> notes = new ArrayList<>();
        // Ordered by row id so the list lines up with the server ids in the result: the first note
        // gets 71, the second 72.
        Cursor cursor = ReaderUtils.notesStore().rawQuery(ReaderUtils.getNotesSelectQuery() + " WHERE needs_sync = 1 ORDER BY _id", null);
        while (cursor.moveToNext()) {
            notes.add(ReaderUtils.readNote(pub, cursor));
        }
        cursor.close();
        return notes;
    }

    @Test
    public void noteResultGivesServerIdsKeepsLaterEditsAndMergesServerNotes() throws Exception {
        long sentId = note("Springs are cold");
        long editedId = note("Draft");
        List<Note> sent = pendingNotes();
        // Edited after the snapshot, as if the user typed while the send was under way.
        ReaderUtils.updateNoteText(editedId, "Edited while sending");
        JSONArray server = new JSONArray("[{\"server_id\": 90, \"page_id\": \"c1/s2/p1\", \"content\": \"From the web\", \"timestamp\": 5}]");
        NoteSyncResult result = new NoteSyncResult(sent, new JSONArray("[71, 72]"), server, pub, 4);
        ReaderUtils.notesStore().post(result);
        // Posting the same result twice must not add the server note a second time, as the count
        // of 1 below shows.
        ReaderUtils.notesStore().post(result);

        assertEquals(4, ModuleRepository.find("history").noteSyncNum);
        assertEquals("71", column("SELECT server_id FROM notes WHERE _id = ? AND needs_sync = 0", String.valueOf(sentId)));
        // The edited note gets its server id but stays pending because its text changed after it
        // was sent.
        assertEquals("72", column("SELECT server_id FROM notes WHERE _id = ? AND needs_sync = 1", String.valueOf(editedId)));
        // The server-only note is added once, already marked as synced.
        assertEquals("1", column("SELECT COUNT(*) FROM notes WHERE server_id = 90 AND note = 'From the web' AND needs_sync = 0"));
    }

    @Test
    public void textResultMarksSentTextsSyncedAndKeepsUnsentLocalTexts() throws Exception {
        StoredTexts.save("history", "a", "local a", true);
        List<StoredTexts.StoredTextRow> sent = StoredTexts.getUnsynced("history");
        // "b" is saved after the snapshot, so it was never sent.
        StoredTexts.save("history", "b", "local b", true);
        JSONArray server = new JSONArray("[{\"key\": \"a\", \"value\": \"server a\", \"timestamp\": 7},"
                + " {\"key\": \"b\", \"value\": \"server b\", \"timestamp\": 7}, {\"key\": \"c\", \"value\": null, \"timestamp\": null}]");
        StoredTexts.getHelper().post(new TextSyncResult(sent, server, "history", 3));

        assertEquals(3, ModuleRepository.find("history").textSyncNum);
        // A sent text takes the server value, while the unsent "b" keeps its local value and stays
        // the one unsynced row.
        assertEquals("server a", StoredTexts.getValue("history", "a"));
        assertEquals("local b", StoredTexts.getValue("history", "b"));
        // A server entry with a null value still leaves a row for "c".
        assertEquals(1, StoredTexts.queryKeysWithPrefix("history", "c").size());
        assertEquals(1, StoredTexts.getUnsynced("history").size());
    }

    @Test
    public void progressEvaluationAndPerformanceResultsStoreSyncNumbersAndServerRows() throws Exception {
        ProgressFaker.saveProgress(pub, "c1/s1/p1", true);
        SelfEvaluations.save(null, pub.findChapter("c1"), 2, 4, false);
        EventBus.getInstance().post(new PerformanceRequest(pub));
        List<ProgressFaker.ProgressRecord> progress = ProgressFaker.pendingProgress(pub);
        List<SelfEvaluations.SelfEvaluationRecord> ratings = SelfEvaluations.pendingSelfEvaluations(pub);
        List<EventBus.QuizScore> scores = EventBus.pendingPerformance(pub);
        assertEquals("c1/s1/p1", progress.get(0).task.id);
        assertEquals(4, ratings.get(0).rating);
        assertEquals(2, scores.size());

        ProgressFaker.getStore().post(new ProgressSyncResult(progress, 5, pub,
                new JSONArray("[{\"task_id\": \"c1/s1/p2\", \"is_completed\": true}]")));
        SelfEvaluations.getStore().post(new SelfEvaluationSyncResult(ratings, pub,
                new JSONArray("[{\"chapter_id\": \"c2\", \"statement_number\": 1, \"rating\": 3, \"timestamp\": 9}]"), 6));
        // A sync number of -1 leaves the stored performance number at 0, while the other two take
        // 5 and 6.
        EventBus.getStore().post(new PerformanceSyncResult(scores, pub,
                new JSONArray("[{\"quiz_id\": \"c1\", \"score\": 8, \"max_score\": 10, \"timestamp\": 9, \"attempts\": 2}]"), -1));

        ModuleRepository.Publication row = ModuleRepository.find("history");
        assertEquals(5, row.progressSyncNum);
        assertEquals(6, row.selfEvaluationSyncNum);
        assertEquals(0, row.performanceSyncNum);
        assertTrue(ProgressFaker.pendingProgress(pub).isEmpty());
        assertTrue(SelfEvaluations.pendingSelfEvaluations(pub).isEmpty());
        assertTrue(EventBus.pendingPerformance(pub).isEmpty());
        // The server's completed task is stored as a local progress row.
        assertEquals("1", column("SELECT completed FROM progress WHERE task_id = 'c1/s1/p2'"));
        // Reloading gives two ratings: the local one and the one the server sent for chapter c2.
        assertEquals(2, SelfEvaluations.reload(pub).size());
        assertEquals("8", column("SELECT score FROM performance WHERE quiz_id = 'c1'"));
    }
}
