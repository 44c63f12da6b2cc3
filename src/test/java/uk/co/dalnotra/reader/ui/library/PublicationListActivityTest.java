/*
 * Runs PublicationListActivity under Robolectric against a MobapiServer that StandIn starts and
 * signs into before each test. open() fills the shared controller and activity fields, and every
 * later helper reads the list through them. Work finishes on other threads, so each wait helper
 * calls idle() up to 300 times and then asserts. download() and the Downloads provider share the
 * static Downloads.file: download() writes the fetched bytes there and then broadcasts completion.
 * The last test skips open() and calls applyServerStatus directly on rows built by apply().
 */
package uk.co.dalnotra.reader.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.content.ModuleStorage;
import app.reader.util.PublicationInfo;
import app.storage.ModuleRepository;
import app.storage.StoreFixture;
import stubs.mobapi.MobapiServer;
import stubs.mobapi.StandIn;
import uk.co.dalnotra.reader.ui.fenmezo.AuthenticatedFenmezoActivity;
import uk.co.dalnotra.reader.ui.help.HelpReaderActivity;
import uk.co.dalnotra.reader.ui.login.LoginActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.educatorsolutions.R;

/**
 * The library run as a user runs it against the stand-in server, then the rules of
 * applyServerStatus. The test does the download manager's part: it fetches the ZIP into the
 * request's destination, serves it as the downloads provider and broadcasts the completion.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationListActivityTest {
    /**
     * Started and signed into in setUp before any activity is built, and stopped in tearDown, so
     * each test gets its own server.
     */
    private MobapiServer server;
    private ActivityController<PublicationListActivity> controller;
    /**
     * Every helper reads the list through this field, so a test that builds a new activity must
     * assign it here, as the reset loop does.
     */
    private PublicationListActivity activity;

    /** The downloads provider's part: serves the file fetched last. */
    public static class Downloads extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. download() sets it
         * before broadcasting completion, so a read after the broadcast gets that request's file.
         */
        static File file;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI and mode and always opens the last fetched file read-only, whichever
         * download is asked for.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The remaining operations do nothing; the test only needs the provider to hand out file
         * content.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts and before any activity exists, so open() can expect
        // exactly the server's five rows.
        StoreFixture.reset();
        server = StandIn.start();
        StandIn.signIn(server);
        // Registers the provider under the "downloads" authority, so content read from that
        // authority resolves to Downloads.file.
        Robolectric.setupContentProvider(Downloads.class, "downloads");
        // Installing the app grants the billing permission that its manifest asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");
        // Code that checks the external storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * One round: finish the StandIn work, run the main looper's pending tasks, then sleep 10 ms so
     * background threads can progress. A wait of 300 rounds therefore lasts at least 3 s before
     * its assertion fails.
     */
    private void idle() throws Exception {
        StandIn.drain();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private void awaitCount(int count) throws Exception {
        // Stops early once the count matches. Otherwise the assertion after the loop reports the
        // last count seen.
        for (int i = 0; i < 300 && activity.adapter.getCount() != count; i++) {
            idle();
        }
        assertEquals(count, activity.adapter.getCount());
    }

    /**
     * Re-reads the row from ModuleRepository each round and treats a missing row as not yet
     * reached. It returns the row read last, so callers can check further fields such as
     * extractedParts.
     */
    private ModuleRepository.Publication awaitRow(String code, int downloadState, int status) throws Exception {
        ModuleRepository.Publication p = ModuleRepository.find(code);
        for (int i = 0; i < 300 && (p == null || p.downloadState != downloadState || p.status != status); i++) {
            idle();
            p = ModuleRepository.find(code);
        }
        assertEquals(downloadState, p.downloadState);
        assertEquals(status, p.status);
        return p;
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start and resume, which starts the list load
        // that the waits below observe.
        controller = Robolectric.buildActivity(PublicationListActivity.class).setup();
        activity = controller.get();
        awaitCount(5);
        // Also waits for "forsale" to reach download state 0 with status 13, so the tests see the
        // row after the server's state has been applied.
        awaitRow("forsale", 0, 13);
    }

    private int position(String code) {
        // Linear search by code through getPublicationCode. An absent code throws an
        // AssertionError carrying that code.
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            if (PublicationListActivity.getPublicationCode(activity, i).equals(code)) {
                return i;
            }
        }
        throw new AssertionError(code);
    }

    private View row(String code) {
        // Builds a fresh row view with no convertView, so texts and visibility come from the
        // adapter's current item and not from a recycled view.
        return activity.adapter.getView(position(code), null, activity.findViewById(R.id.publication_list));
    }

    private String text(String code, int id) {
        return ((TextView) row(code).findViewById(id)).getText().toString();
    }

    private void tap(String code) throws Exception {
        ListView list = activity.findViewById(R.id.publication_list);
        // A null view and id 0 are enough here, because the position alone selects the row.
        list.performItemClick(null, position(code), 0);
        idle();
    }

    /**
     * The dialog returned last by shownMessage, kept so the next call waits for a different
     * instance under the same tag.
     */
    private DialogFragment lastShown;

    /** Waits for a message dialog newer than the last one read; the extraction posts it from its own thread. */
    private String shownMessage(String part) throws Exception {
        DialogFragment f = null;
        // Loops until a "messagedialog" fragment exists and is not the one read before. Two
        // messages in a row, as in the failure test, then each return their own text.
        for (int i = 0; i < 300 && (f == null || f == lastShown); i++) {
            idle();
            f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("messagedialog");
        }
        lastShown = f;
        // part names the argument to read, for example "title" or "message".
        return f.getArguments().getString(part);
    }

    /** Taps the row's download, waits for the request, and plays the download manager's part. */
    private void download(String code, int status, byte[] content) throws Exception {
        // The id before the tap. A different id afterwards shows the activity has enqueued a new
        // request.
        long before = ModuleRepository.find(code).downloadId;
        // The user taps the row once the list shows its current state.
        for (int i = 0; i < 300 && ((ModuleRepository.Publication) activity.adapter.getItem(position(code))).downloadState
                != ModuleRepository.find(code).downloadState; i++) {
            idle();
        }
        row(code).findViewById(R.id.publication_action).performClick();
        ModuleRepository.Publication p = ModuleRepository.find(code);
        // Waits until the row has left download states 4 and 8 and holds a new downloadId. Only
        // then does the shadow DownloadManager have the request to act on.
        for (int i = 0; i < 300 && (p.downloadState == 4 || p.downloadState == 8 || p.downloadId == before); i++) {
            idle();
            p = ModuleRepository.find(code);
        }
        DownloadManager dm = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        // Looks the request up by the row's new id. Its destination, URI and headers are what the
        // activity set.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(p.downloadId));
        // The destination path becomes the provider's file, so the file written here is the file
        // later served back.
        Downloads.file = new File(request.getDestination().getPath());
        try (OutputStream out = new FileOutputStream(Downloads.file)) {
            // Given bytes let a test supply content that is not a ZIP. Null fetches the real
            // archive from the request's URI.
            if (content != null) {
                out.write(content);
            } else {
                HttpURLConnection c = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                // Sends the second element of the request's first header pair as Cookie, so the
                // fetch carries what the activity attached to its request.
                c.setRequestProperty("Cookie", request.getRequestHeaders().get(0).second);
                try (InputStream in = c.getInputStream()) {
                    in.transferTo(out);
                }
            }
        }
        // The status is set before the broadcast, so the activity sees success or failure when it
        // handles the completion.
        request.setStatus(status);
        // Plays the system's part by broadcasting completion with the request's id.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, p.downloadId));
    }

    /**
     * Five rows load, and discontinued and revoked entries get no row. Deleting "songs" leaves
     * four rows. A pause and resume within the interval keeps publist-retrieved unchanged, while
     * the refresh menu item brings the row back. Backdating the time brings it back on resume.
     */
    @Test
    public void theListShowsTheUsersPublicationsWithTheirStatesAndRefreshesOnSchedule() throws Exception {
        open();
        assertEquals("Not downloaded", text("history", R.id.publication_state));
        assertEquals("Download", text("history", R.id.publication_action));
        assertEquals("Locked", text("locked", R.id.publication_state));
        assertEquals(View.GONE, row("locked").findViewById(R.id.publication_action).getVisibility());
        assertEquals("Buy for 1.99", text("forsale", R.id.publication_state));
        assertEquals("Buy", text("forsale", R.id.publication_action));
        assertNull(ModuleRepository.find("discontinued"));
        assertNull(ModuleRepository.find("revoked"));

        ModuleRepository.delete("songs");
        awaitCount(4);
        // Reads the stored retrieval time, so the pause and resume below can be shown to leave it
        // untouched.
        long retrieved = activity.getSharedPreferences("reader", 0).getLong("publist-retrieved", 0);
        controller.pause().resume();
        assertEquals(retrieved, activity.getSharedPreferences("reader", 0).getLong("publist-retrieved", 0));
        shadowOf(activity).clickMenuItem(R.id.pub_list_menu_refresh);
        awaitCount(5);
        ModuleRepository.delete("songs");
        // Sets the last retrieval to 7,200,000 ms, two hours, before now. The resume that follows
        // must fetch again, which the count of five confirms.
        activity.getSharedPreferences("reader", 0).edit().putLong("publist-retrieved", System.currentTimeMillis() - 7200000L).commit();
        controller.pause().resume();
        awaitCount(5);
    }

    /**
     * "songs" arrives in one part and ends at download state 3, status 10, with one part
     * extracted. "history" has two parts: the first download leaves it at state 5 with partCount
     * 2, and the second reaches state 3 with both parts extracted and part2.json on disk.
     */
    @Test
    public void aDownloadIsExtractedAndInstalledInEachOfItsParts() throws Exception {
        open();
        download("songs", DownloadManager.STATUS_SUCCESSFUL, null);
        assertEquals(1, awaitRow("songs", 3, 10).extractedParts);
        assertTrue(new ModuleStorage(activity, "songs").getFile(ModuleStorage.MODULE_FILE).isFile());

        download("history", DownloadManager.STATUS_SUCCESSFUL, null);
        assertEquals(2, awaitRow("history", 5, 10).partCount);
        download("history", DownloadManager.STATUS_SUCCESSFUL, null);
        assertEquals(2, awaitRow("history", 3, 10).extractedParts);
        assertTrue(new ModuleStorage(activity, "history").getFile("part2.json").isFile());
    }

    /**
     * A failed status and a non-ZIP file each return their row to download state 0 with status 10.
     * Each shows its own title, read through shownMessage so the second dialog is not mistaken for
     * the first.
     */
    @Test
    public void aFailedDownloadAndABrokenZipEachShowTheirMessageAndMoveTheRowBack() throws Exception {
        open();
        download("songs", DownloadManager.STATUS_FAILED, null);
        awaitRow("songs", 0, 10);
        assertEquals(activity.getString(R.string.error_downloading), shownMessage("title"));

        download("films", DownloadManager.STATUS_SUCCESSFUL, "not a zip".getBytes());
        awaitRow("films", 0, 10);
        assertEquals(activity.getString(R.string.error_unzipping), shownMessage("title"));
    }

    @Test
    public void tappingOpensTheReaderTheLockedMessageOrTheLongDescription() throws Exception {
        // Installs "history" beforehand and stores "c1p2" as its current page, so tapping opens
        // the reader with that page_id.
        StandIn.install("history");
        RuntimeEnvironment.getApplication().getSharedPreferences("pub.history", 0).edit().putString("current_page", "c1p2").commit();
        open();
        tap("history");
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("history", reader.getStringExtra("fs_publication_code"));
        assertEquals("c1p2", reader.getStringExtra("page_id"));

        tap("locked");
        assertEquals("Your teacher has not opened this workbook yet.", shownMessage("message"));

        ModuleRepository.Publication songs = ModuleRepository.find("songs");
        songs.longDescription = "<p>Songs to sing</p>";
        ModuleRepository.update(songs);
        // Waits until the adapter's item reflects the updated longDescription. Tapping earlier
        // could act on the old row.
        for (int i = 0; i < 300 && ((ModuleRepository.Publication) activity.adapter.getItem(position("songs"))).longDescription == null; i++) {
            idle();
        }
        tap("songs");
        Intent description = shadowOf(activity).getNextStartedActivity();
        PublicationLongDescriptionActivity screen = Robolectric.buildActivity(PublicationLongDescriptionActivity.class, description).setup().get();
        assertEquals("<p>Songs to sing</p>", screen.publication.longDescription);
        shadowOf(screen).clickMenuItem(R.id.fenmezo_close);
        assertTrue(screen.isFinishing());
    }

    /**
     * A RESULT_OK carrying only RESPONSE_CODE 0 still ends in the purchase-failed dialog, and the
     * row stays at download state 0 with status 13.
     */
    @Test
    public void buyingAForSalePublicationEndsUnpaid() throws Exception {
        open();
        row("forsale").findViewById(R.id.publication_action).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, purchase.requestCode);
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        idle();
        assertEquals(activity.getString(R.string.library_purchase_failed_title), shownMessage("title"));
        awaitRow("forsale", 0, 13);
    }

    @Test
    public void refreshingSelectedPublicationsFromTheMultipleChoiceMode() throws Exception {
        StandIn.install("history");
        open();
        ModuleRepository.Publication history = ModuleRepository.find("history");
        // Moves the installed row to status 17 locally. After the confirmed refresh it must return
        // to download state 3 with status 10.
        history.setStatus(17);
        history.save();
        ListView list = activity.findViewById(R.id.publication_list);
        list.setItemChecked(position("history"), true);
        list.setItemChecked(position("songs"), true);
        assertEquals(2, PublicationListActivity.getSelectedCount(activity));
        // Reads ListView's multi-choice callback and action mode by reflection to deliver the
        // refresh item as the contextual bar would. Handling it clears the selection before the
        // confirm dialog is answered.
        AbsListView.MultiChoiceModeListener mode = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        mode.onActionItemClicked(ReflectionHelpers.getField(list, "mChoiceActionMode"), new RoboMenuItem(R.id.pub_list_selection_refresh));
        idle();
        assertEquals(0, PublicationListActivity.getSelectedCount(activity));
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmdialog");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitRow("history", 3, 10);
    }

    @Test
    public void enableSyncAddsTheAccountAndResetKeepsOrDeletesThePublications() throws Exception {
        StandIn.install("history");
        open();
        // Enabling sync adds exactly one account of the app's sync type.
        shadowOf(activity).clickMenuItem(R.id.pub_list_menu_enable_sync);
        AccountManager accounts = AccountManager.get(activity);
        assertEquals(1, accounts.getAccountsByType(activity.getString(R.string.sync_account_type)).length);
        File module = new ModuleStorage(activity, "history").getDirectory();

        // Resets twice. The neutral button keeps the module directory and the positive button
        // deletes it; both open LoginActivity and finish the activity.
        for (int button : new int[] {AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) {
            shadowOf(activity).clickMenuItem(R.id.pub_list_menu_reset);
            idle();
            DialogFragment reset = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmdialog");
            ((AlertDialog) reset.getDialog()).getButton(button).performClick();
            idle();
            assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
            assertEquals(button == AlertDialog.BUTTON_NEUTRAL, module.isDirectory());
            // A new activity is built because the old one is finishing. It is built without
            // open(), so nothing waits for its list.
            activity = Robolectric.buildActivity(PublicationListActivity.class).setup().get();
        }
        // By the end of both resets, no account of the sync type remains.
        assertEquals(0, accounts.getAccountsByType(activity.getString(R.string.sync_account_type)).length);
    }

    /**
     * Help and credits start HelpReaderActivity with their page extra. The password item starts
     * AuthenticatedFenmezoActivity for a result with the CHANGE_PASSWORD form. The help intent is
     * then replayed to check the loaded asset and the close button.
     */
    @Test
    public void helpCreditsAndTheAccountMenuItemsOpenTheirScreens() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.pub_list_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpReaderActivity.HelpPage.LIBRARY, help.getSerializableExtra("uk.co.dalnotra.reader.helppage"));
        shadowOf(activity).clickMenuItem(R.id.pub_list_menu_credits);
        assertEquals(HelpReaderActivity.HelpPage.CREDITS, shadowOf(activity).getNextStartedActivity().getSerializableExtra("uk.co.dalnotra.reader.helppage"));
        shadowOf(activity).clickMenuItem(R.id.pub_list_menu_password);
        Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AuthenticatedFenmezoActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(AuthenticatedFenmezoActivity.FenmezoForm.CHANGE_PASSWORD, form.getSerializableExtra("uk.co.dalnotra.reader.kodiakform"));

        HelpReaderActivity screen = Robolectric.buildActivity(HelpReaderActivity.class, help).setup().get();
        assertEquals("file:///android_asset/help/library_help.html", shadowOf(screen.webView).getLastLoadedUrl());
        screen.findViewById(R.id.help_btn_close).performClick();
        assertTrue(screen.isFinishing());
    }

    /** A server entry for "a": e entitled, l locked, s for sale, d discontinued, r revoked, i inactive. */
    private static PublicationInfo info(String flags) {
        // The code and title are both "a", with version 4, locked message "ask" and offer text
        // "1.99". forSale and hasOffer are both set by "s", and active holds unless "i" is given.
        PublicationInfo info = new PublicationInfo();
        info.code = info.title = "a";
        info.version = 4;
        info.active = !flags.contains("i");
        info.entitled = flags.contains("e");
        info.locked = flags.contains("l");
        info.lockedMessage = "ask";
        info.forSale = info.hasOffer = flags.contains("s");
        info.offerText = "1.99";
        info.discontinued = flags.contains("d");
        info.revoked = flags.contains("r");
        return info;
    }

    /** Applies the entry to a row of "a" in the given states (none for a negative download state). */
    private ModuleRepository.Publication apply(int downloadState, int status, String flags) {
        // Each call starts clean. With a negative downloadState no row is inserted, so
        // applyServerStatus receives the null that find returns.
        ModuleRepository.delete("a");
        if (downloadState >= 0) {
            // Only the code, title, download state and status vary; every other constructor
            // argument is fixed.
            ModuleRepository.insert(new ModuleRepository.Publication(-1L, "a", "a", null, null, 1, 1, -1L, downloadState,
                    0, 0, null, null, status, null, 0, 0, 0, "a", 0, false, 0, null));
        }
        // The call passes false as the last argument. The row is read back afterwards, so null
        // means applyServerStatus removed the row or created none.
        activity.applyServerStatus(ModuleRepository.find("a"), info(flags), false);
        return ModuleRepository.find("a");
    }

    @Test
    public void applyServerStatusRules() throws Exception {
        // Only create() runs; the test drives applyServerStatus directly and never waits for the
        // list.
        activity = Robolectric.buildActivity(PublicationListActivity.class).create().get();
        // Outcomes by case. An entitled entry with no row creates one at status 10, download state
        // 0, availableVersion 4. A locked entry gives status 18 with its message. A locked
        // inactive entry removes an undownloaded row but keeps a state-3 row at 18 with
        // availableVersion 0. For sale moves an installed row to 11, and a state-0 row at status
        // 13 stays at 13.
        ModuleRepository.Publication p = apply(-1, 0, "e");
        assertEquals(10, p.status);
        assertEquals(0, p.downloadState);
        assertEquals(4, p.availableVersion);
        p = apply(-1, 0, "l");
        assertEquals(18, p.status);
        assertEquals("ask", p.lockedMessage);
        assertNull(apply(0, 18, "li"));
        p = apply(3, 10, "li");
        assertEquals(18, p.status);
        assertEquals(0, p.availableVersion);
        p = apply(3, 10, "s");
        assertEquals(11, p.status);
        assertEquals("1.99", p.offerText);
        assertEquals(13, apply(0, 13, "s").status);
        // Discontinued or revoked entries remove a state-0 row, but rows at state 1 or 3 stay at
        // status 17. So does an entitled but inactive row at state 3. An entry with no flags and
        // no row creates nothing.
        assertNull(apply(0, 10, "d"));
        p = apply(1, 10, "d");
        assertEquals(17, p.status);
        assertEquals(0, p.availableVersion);
        assertNull(apply(0, 10, "r"));
        assertEquals(17, apply(3, 10, "r").status);
        assertEquals(17, apply(3, 10, "ei").status);
        assertNull(apply(-1, 0, ""));
    }
}
