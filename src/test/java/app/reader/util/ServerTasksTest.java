/*
 * Runs PublicationFetchTask and DownloadTask against a local server that StandIn starts and signs
 * into before each test and that is stopped after it. Each task runs on ReaderUtils.getExecutor(),
 * and StandIn.drain() is called before its effects are checked. The fetch tests collect delivered
 * PublicationInfo objects by code in a map; the download tests insert a ModuleRepository row, run
 * the task, then read the row back and inspect the request held by Robolectric's shadow
 * DownloadManager.
 */
package app.reader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import app.storage.ModuleRepository;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import stubs.mobapi.MobapiServer;
import stubs.mobapi.StandIn;
import uk.co.dalnotra.reader.core.BearApplication;

@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {
    private MobapiServer server;
    /**
     * Token returned by sign-in, expected later in the download request's cookie.
     */
    private String token;
    /**
     * Keyed by publication code, so a later info with the same code replaces an earlier one.
     */
    private final Map<String, PublicationInfo> received = new HashMap<>();

    private final ServerListener listener = new ServerListener() {
        @Override
        public void onPublicationsReceived(List<PublicationInfo> serverData) {
            for (PublicationInfo info : serverData) {
                received.put(info.code, info);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        token = StandIn.signIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchTurnsTheUsersListIntoPublicationInfos() throws Exception {
        new PublicationFetchTask(true, listener).executeOnExecutor(ReaderUtils.getExecutor());
        StandIn.drain();

        // The signed-in user's list includes one publication for each case checked below:
        // entitled, locked, for sale, discontinued and revoked.
        PublicationInfo history = received.get("history");
        assertTrue(history.entitled && history.active);
        assertEquals("Landscapes", history.title);
        assertEquals(2, history.version);
        assertEquals("Your teacher has not opened this workbook yet.", received.get("locked").lockedMessage);
        PublicationInfo forSale = received.get("forsale");
        assertTrue(forSale.forSale && forSale.hasOffer);
        assertEquals("Buy for 1.99", forSale.offerText);
        assertTrue(received.get("discontinued").discontinued);
        assertTrue(received.get("revoked").revoked);
        // A revoked publication is also reported as not entitled.
        assertFalse(received.get("revoked").entitled);
    }

    @Test
    public void fetchWithAnUnknownTokenFails() throws Exception {
        // Replaces the stored token with one the server does not know, so the fetch must deliver
        // nothing.
        BearApplication.instance.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("auth-token", "nobody").commit();
        new PublicationFetchTask(false, listener).executeOnExecutor(ReaderUtils.getExecutor());
        StandIn.drain();

        // No info reached the listener, either because it was not called or because the list was
        // empty.
        assertTrue(received.isEmpty());
    }

    /**
     * Inserts a row with the given download state and count of extracted parts, runs DownloadTask
     * for it with a destination in the external files directory, and returns the row as stored
     * afterwards.
     */
    private ModuleRepository.Publication download(String code, int downloadState, int extractedParts) throws Exception {
        ModuleRepository.Publication row = new ModuleRepository.Publication(-1L, code, "Title", null, null,
                0, 2, -1L, downloadState, 0, 0, null, null, 10, null, 0, 0, 0, "Title", 0, false, 0, null);
        row.extractedParts = extractedParts;
        ModuleRepository.insert(row);
        File dest = new File(BearApplication.instance.getExternalFilesDir(null), code + ".zip");
        new DownloadTask(code, 2, "Title", Uri.fromFile(dest), null).executeOnExecutor(ReaderUtils.getExecutor());
        StandIn.drain();
        return ModuleRepository.find(code);
    }

    @Test
    public void downloadIsEnqueuedWithTokenAndLanguageAndRecordedOnTheRow() throws Exception {
        // From state 4 with no parts extracted, the row moves to state 1, learns its part count of
        // 2, and records the download id.
        ModuleRepository.Publication row = download("history", 4, 0);

        assertEquals(1, row.downloadState);
        assertEquals(2, row.partCount);
        DownloadManager dm = (DownloadManager) BearApplication.instance.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(row.downloadId));
        // Part 1 is asked for, and the request description is code and part number joined by an
        // underscore.
        assertEquals(server.endpoint() + "download/history/1.zip", request.getUri().toString());
        assertEquals("history_1", request.getDescription().toString());
        List<Pair<String, String>> headers = request.getRequestHeaders();
        // The request carries the sign-in token as a cookie and the interface language.
        assertTrue(headers.contains(new Pair<>("Cookie", "token=" + token)));
        assertTrue(headers.contains(new Pair<>("X-Bear-Interface-Language", "en")));
    }

    @Test
    public void laterPartIsAskedForAfterTheExtractedOnes() throws Exception {
        // With one part already extracted, the task asks for part 2 and sets state 6 rather than
        // 1.
        ModuleRepository.Publication row = download("history", 8, 1);

        assertEquals(6, row.downloadState);
        DownloadManager dm = (DownloadManager) BearApplication.instance.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("history_2", shadowOf(shadowOf(dm).getRequest(row.downloadId)).getDescription().toString());
    }

    @Test
    public void refusedDownloadPutsTheRowBack() throws Exception {
        // When the server refuses, each row gets a state that depends on where it started: 4
        // becomes 0, and 8 with one part extracted becomes 5.
        assertEquals(0, download("locked", 4, 0).downloadState);
        assertEquals(5, download("revoked", 8, 1).downloadState);
    }
}
