/*
 * Tests ReaderUtils.syncTrackingData and startGlobalSync against a local server from StandIn.
 * setUp installs "history" and leaves pending data of each kind: progress, a self-evaluation,
 * performance scores, a stored text and a note. A sync with the signed-in token must put every
 * item on the server, set every sync number on the publication row to 1 and leave nothing pending;
 * a refused sync must change nothing locally.
 */
package app.reader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import app.content.Publication;
import app.storage.EventBus;
import app.storage.ModuleRepository;
import app.storage.PerformanceRequest;
import app.storage.ProgressFaker;
import app.storage.SelfEvaluations;
import app.storage.StoredTexts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.mobapi.MobapiServer;
import stubs.mobapi.StandIn;
import uk.co.dalnotra.reader.core.BearApplication;

@RunWith(RobolectricTestRunner.class)
public class SyncTrackingDataTest {
    private MobapiServer server;
    private String token;
    private Publication publication;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        token = StandIn.signIn(server);
        publication = StandIn.install("history");
        ProgressFaker.saveProgress(publication, "c1/s1/p1", true);
        SelfEvaluations.save(BearApplication.instance, publication.chapters.get(0), 1, 4, false);
        // Posting this request leaves two pending performance scores, which the server count of 2
        // below reflects.
        EventBus.getInstance().post(new PerformanceRequest(publication));
        StoredTexts.save("history", "river_notes", "Wide and slow", true);
        ContentValues note = new ContentValues();
        note.put("publication_code", "history");
        note.put("page_id", "c1/s1/p2");
        note.put("note", "Ask about springs");
        note.put("created", 1700000000);
        // The flag marks the note as pending, so the sync must send it.
        note.put("needs_sync", 1);
        ReaderUtils.insertNote(note);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int pendingNotes() {
        // Counts notes still marked for sync.
        Cursor cursor = ReaderUtils.notesStore().rawQuery("SELECT _id FROM notes WHERE needs_sync = 1", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private int held(String kind) {
        // Number of items of the given kind the server holds for the test user and "history".
        return server.tracking.all(StandIn.USER, "history", kind).length();
    }

    @Test
    public void pendingDataIsSentAndTheAnswerApplied() {
        // The call is synchronous and returns true when the server accepted the data.
        assertTrue(ReaderUtils.syncTrackingData(publication, false, token));

        assertEquals(1, held("notes"));
        assertEquals(1, held("progress"));
        assertEquals(1, held("self_evaluation"));
        assertEquals(2, held("performance"));
        assertEquals(1, held("synced_texts"));
        ModuleRepository.Publication row = ModuleRepository.find("history");
        // Every sync number moves from 0 to 1 after this first accepted sync.
        assertEquals(1, row.noteSyncNum);
        assertEquals(1, row.progressSyncNum);
        assertEquals(1, row.selfEvaluationSyncNum);
        assertEquals(1, row.performanceSyncNum);
        assertEquals(1, row.textSyncNum);
        assertEquals(0, pendingNotes());
        assertTrue(ProgressFaker.pendingProgress(publication).isEmpty());
        assertTrue(SelfEvaluations.pendingSelfEvaluations(publication).isEmpty());
        assertTrue(EventBus.pendingPerformance(publication).isEmpty());
        assertTrue(StoredTexts.getUnsynced("history").isEmpty());
    }

    @Test
    public void refusedAnswerLeavesEverythingPending() {
        // The server does not know this token, so the call returns false and no answer is applied.
        assertFalse(ReaderUtils.syncTrackingData(publication, false, "nobody"));

        assertEquals(0, held("notes"));
        assertEquals(1, pendingNotes());
        assertEquals(1, ProgressFaker.pendingProgress(publication).size());
        assertEquals(1, SelfEvaluations.pendingSelfEvaluations(publication).size());
        assertEquals(2, EventBus.pendingPerformance(publication).size());
        assertEquals(1, StoredTexts.getUnsynced("history").size());
        // The sync number stays at 0 as well as every item staying pending.
        assertEquals(0, ModuleRepository.find("history").noteSyncNum);
    }

    @Test
    public void globalSyncSendsEveryInstalledPublication() throws Exception {
        // Runs on the executor, so StandIn.drain() is called before the server is checked.
        ReaderUtils.startGlobalSync(true);
        StandIn.drain();

        assertEquals(1, held("notes"));
        assertEquals(0, pendingNotes());
    }
}
