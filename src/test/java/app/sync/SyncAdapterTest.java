package app.sync;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.content.SyncResult;
import android.os.Bundle;

import app.storage.ProgressFaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.mobapi.MobapiServer;
import stubs.mobapi.StandIn;
import uk.co.dalnotra.reader.core.BearApplication;
import uk.nimbl.educatorsolutions.R;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {
    private MobapiServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Calls onPerformSync directly on the test thread with empty extras and a null provider
     * client, so the returned SyncResult already holds every counter the run set.
     */
    private SyncResult performSync() {
        BearApplication app = BearApplication.instance;
        SyncResult result = new SyncResult();
        new SyncAdapter(app, true).onPerformSync(new Account("sync", app.getString(R.string.sync_account_type)),
                Bundle.EMPTY, app.getString(R.string.stub_provider_authority), null, result);
        return result;
    }

    @Test
    public void signedOutCountsAnAuthFailure() {
        // No token is stored here, so the sync is expected to count exactly one auth exception.
        SyncResult result = performSync();

        assertEquals(1L, result.stats.numAuthExceptions);
    }

    @Test
    public void signedInSyncsWithTheServer() throws Exception {
        // One saved progress entry for page "c1/s1/p1" of "songs" gives the sync one item to send,
        // so the server's progress list for that user and module should hold one entry afterwards.
        StandIn.signIn(server);
        ProgressFaker.saveProgress(StandIn.install("songs"), "c1/s1/p1", true);

        SyncResult result = performSync();

        assertEquals(0L, result.stats.numIoExceptions);
        assertEquals(0L, result.stats.numAuthExceptions);
        assertEquals(1, server.tracking.all(StandIn.USER, "songs", "progress").length());
    }
}
