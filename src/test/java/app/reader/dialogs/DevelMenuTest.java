/*
 * Drives each item of the reader's development submenu through the app bar, as a menu choice
 * would. Each test then checks the item's effect in the database, the sidebar lists, toasts,
 * dialogs or standard output. openReader, settle and count come from ReaderDataTest, and choose
 * calls settle after every item so its effects are in place before the checks. Only the sync test
 * starts a server; tearDown passes the server field, which stays null unless a test set it.
 */
package app.reader.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.dalnotra.reader.ui.reader.ReaderDataTest.count;
import static uk.co.dalnotra.reader.ui.reader.ReaderDataTest.openReader;
import static uk.co.dalnotra.reader.ui.reader.ReaderDataTest.settle;

import android.content.ContentValues;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import app.content.Publication;
import app.reader.util.ReaderUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.mobapi.MobapiServer;
import stubs.mobapi.StandIn;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderDataTest;
import uk.nimbl.educatorsolutions.R;

/**
 * Every item of the reader's development menu, chosen from the app bar's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class DevelMenuTest {
    ReaderActivity reader;
    MobapiServer server;

    @Before
    public void setUp() throws Exception {
        Publication.clearAll();
        reader = openReader();
    }

    @After
    public void tearDown() {
        ReaderDataTest.close(server);
    }

    /**
     * performIdentifierAction runs the item's action as if it had been tapped, without opening the
     * menu; flags 0 asks for no special handling.
     */
    void choose(int item) throws Exception {
        Toolbar bar = (Toolbar) reader.findViewById(R.id.reader_appbar);
        bar.getMenu().findItem(R.id.reader_menu_devel).getSubMenu().performIdentifierAction(item, 0);
        settle();
    }

    /**
     * Counts the rows that a sidebar list's adapter currently offers, so it sees only data the
     * loaders have already delivered.
     */
    int listed(int list) {
        return ((ListView) reader.findViewById(list)).getAdapter().getCount();
    }

    /**
     * The message dialog is found by its "messagedialog" tag, and its text is read from the
     * fragment's arguments rather than from the shown view.
     */
    String message() {
        return reader.getSupportFragmentManager().findFragmentByTag("messagedialog").getArguments().getString("message");
    }

    @Test
    public void addAllFakeData() throws Exception {
        // The item is chosen four times. The last assertion expects exactly two performance rows
        // needing sync, so repeating the choice must not multiply them.
        for (int i = 0; i < 4; i++) choose(R.id.reader_devel_menu_debug_add_all_fake_data);
        assertTrue(listed(R.id.reader_global_notes_view) > 0);
        assertTrue(listed(R.id.reader_global_pagemarks_view) > 0);
        assertTrue(count("SELECT COUNT(*) FROM progress") > 0);
        // Two is one row per chapter of the sample, c1 and c2.
        assertEquals(2, count("SELECT COUNT(*) FROM performance WHERE needs_sync = 1"));
    }

    @Test
    public void addFakePerformanceScoresEachChaptersQuiz() throws Exception {
        choose(R.id.reader_devel_menu_add_fake_performance);
        // One row per chapter quiz, each quiz id being a chapter id, each scored out of 10.
        assertEquals(2, count("SELECT COUNT(*) FROM performance WHERE quiz_id IN ('c1', 'c2') AND max_score = 10"));
    }

    @Test
    public void addFakeNotesStoresAndShowsThem() throws Exception {
        for (int i = 0; i < 3; i++) choose(R.id.reader_devel_menu_add_fake_notes);
        int stored = count("SELECT COUNT(*) FROM notes WHERE publication_code = 'history' AND needs_sync = 1");
        assertTrue(stored > 0);
        // The global list must show exactly what was stored, so every stored note has reached the
        // sidebar.
        assertEquals(stored, listed(R.id.reader_global_notes_view));
    }

    @Test
    public void addFakePagemarksStoresAndShowsThem() throws Exception {
        for (int i = 0; i < 3; i++) choose(R.id.reader_devel_menu_add_fake_pagemarks);
        int stored = count("SELECT COUNT(*) FROM pagemarks WHERE publication_code = 'history'");
        assertTrue(stored > 0);
        assertEquals(stored, listed(R.id.reader_global_pagemarks_view));
    }

    @Test
    public void addFakeProgressIsShownPerChapter() throws Exception {
        // Chosen five times, so progress has been added more than once before the percentage is
        // compared.
        for (int i = 0; i < 5; i++) choose(R.id.reader_devel_menu_add_fake_progress);
        assertTrue(count("SELECT COUNT(*) FROM progress WHERE needs_sync = 1") > 0);
        int done = count("SELECT COUNT(*) FROM progress WHERE completed = 1 AND task_id LIKE 'c1/%'");
        // Repeats PerformanceLoader's integer percentage for c1's three pages: 2 completed tasks
        // give 2 * 100 / 3 = 66, read from the progress that the chapter contents hold for chapter
        // index 0.
        assertEquals(done * 100 / 3, (int) reader.chapterContents.progress.get(0));
    }

    @Test
    public void dumpFragmentManagerPrintsTheFragments() throws Exception {
        // System.out is swapped for a buffer and put back in finally, so a failing choice does not
        // leave later output going into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        System.setOut(new PrintStream(dump, true));
        try {
            choose(R.id.reader_devel_menu_dump_fragment_manager);
        } finally {
            System.setOut(out);
        }
        // The dump must name PagesFragment, showing that the fragment manager's state reached
        // standard output, while the toast points to logcat.
        assertTrue(dump.toString().contains("PagesFragment"));
        assertEquals("See logcat for fragment-manager debug info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fontDemoShowsItsDialog() throws Exception {
        choose(R.id.reader_devel_menu_font_demo);
        assertTrue(((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("fontdemo")).getDialog().isShowing());
    }

    @Test
    public void hideSelfRebuildsTheMenuWithoutIt() throws Exception {
        // Once the item hides itself, the rebuilt menu lacks the development submenu but still has
        // other items, such as help.
        choose(R.id.reader_devel_menu_hide_self);
        Toolbar bar = (Toolbar) reader.findViewById(R.id.reader_appbar);
        assertNull(bar.getMenu().findItem(R.id.reader_menu_devel));
        assertFalse(bar.getMenu().findItem(R.id.reader_menu_help) == null);
    }

    @Test
    public void cleanPublicationDataRemovesItsTrackingData() throws Exception {
        choose(R.id.reader_devel_menu_add_fake_performance);
        ContentValues note = new ContentValues();
        note.put("publication_code", "history");
        note.put("page_id", "c1/s1/p1");
        note.put("note", "Springs");
        // A note is inserted directly, next to the performance rows, so cleaning must empty both
        // tables and the notes list.
        ReaderUtils.insertNote(note);
        choose(R.id.reader_devel_menu_clean_publication_data);
        assertEquals(0, count("SELECT COUNT(*) FROM notes") + count("SELECT COUNT(*) FROM performance"));
        assertEquals(0, listed(R.id.reader_global_notes_view));
        assertEquals("Cleaned publication data for history", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncTrackingDataSendsItToTheServer() throws Exception {
        // Signing in gives the reader a token. After StandIn.drain, the server must hold both
        // performance rows, and no local row may still be flagged for sync.
        server = StandIn.start();
        StandIn.signIn(server);
        choose(R.id.reader_devel_menu_add_fake_performance);
        choose(R.id.reader_devel_menu_sync_tracking_data);
        assertEquals("Requested tracking-data sync for history", ShadowToast.getTextOfLatestToast());
        StandIn.drain();
        assertEquals(2, server.tracking.all(StandIn.USER, "history", "performance").length());
        assertEquals(0, count("SELECT COUNT(*) FROM performance WHERE needs_sync = 1"));
    }

    @Test
    public void buildInfoShowsThePublicationsModule() throws Exception {
        choose(R.id.reader_devel_menu_show_buildinfo);
        // Only the end of the message is fixed by this test. Passing the message as the first
        // argument shows all of it when the check fails.
        assertTrue(message(), message().endsWith("Publication code: history\nModule version: 2\n\n"
                + "Module revision info: \nrevision 2: mountains chapter added"));
    }

    @Test
    public void currentPageShowsItsChapterSectionAndNumber() throws Exception {
        choose(R.id.reader_devel_menu_show_current_page);
        // The reader opens on the history sample's first page, so the current page is page 1 of
        // chapter c1, section c1/s1.
        assertEquals("chapter: c1\nchunk: c1/s1\npage: 1", message());
    }

    @Test
    public void copyDatabaseExportsIt() throws Exception {
        choose(R.id.reader_devel_menu_copy_db);
        String text = ShadowToast.getTextOfLatestToast();
        assertTrue(text, text.startsWith("Exported database to "));
        // The path is what follows the toast's fixed prefix, and the exported file must not be
        // empty.
        assertTrue(new File(text.substring("Exported database to ".length())).length() > 0);
    }

    @Test
    public void displayStatsShowsScreenAndGrade() throws Exception {
        choose(R.id.reader_devel_menu_show_display_stats);
        assertTrue(message().startsWith("Screen width: "));
        // Only the start and the end of the stats message are checked.
        assertTrue(message(), message().endsWith("Grade offset: 0"));
    }

    @Test
    public void enableWebViewInspector() throws Exception {
        choose(R.id.reader_devel_menu_enable_webview_inspector);
        assertEquals("WebView inspector enabled", ShadowToast.getTextOfLatestToast());
    }
}
