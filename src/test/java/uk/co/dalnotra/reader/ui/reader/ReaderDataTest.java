package uk.co.dalnotra.reader.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import app.content.Publication;
import app.reader.dialogs.PageMarkDialog;
import app.reader.pages.PagesFragment;
import app.reader.util.ReaderUtils;
import app.storage.EventBus;
import app.storage.ModuleRepository;
import app.storage.Note;
import app.storage.Pagemark;
import app.storage.PagemarkRecord;
import app.storage.PerformanceRequest;
import app.storage.ProgressFaker;
import app.storage.SelfEvaluations;
import bear.reader.shared.core.book.PageJsBridge;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.mobapi.MobapiServer;
import stubs.mobapi.StandIn;
import uk.co.dalnotra.reader.ui.pager.PagesPagerAdapter;
import uk.nimbl.educatorsolutions.R;

/**
 * Notes, pagemarks, page ratings, page texts and chapter performance in the reader, on the
 * installed sample "history".
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderDataTest {
    MobapiServer server;
    /** The reader opened last; destroyed after each test so that its loaders stop. */
    static ActivityController<ReaderActivity> opened;

    @Before
    public void setUp() {
        // Runs before each test, so each starts from Publication's cleared state.
        Publication.clearAll();
    }

    @After
    public void tearDown() {
        close(server);
    }

    /**
     * Stops the server if there is one, then destroys the last reader opened, so that its loaders
     * stop between tests.
     */
    public static void close(MobapiServer server) {
        if (server != null) server.stop();
        opened.destroy();
    }

    /** Installs "history" the plain way and opens the reader at its first page. */
    public static ReaderActivity openReader() throws Exception {
        // Installs only when the repository lacks "history", so a test that installed it itself,
        // with its own data, keeps that install.
        if (ModuleRepository.find("history") == null) StandIn.install("history");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra("fs_publication_code", "history");
        // setup() takes the activity through create, start and resume, so the pager and sidebar
        // exist once it returns.
        opened = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        settle();
        return opened.get();
    }

    /**
     * Lets the loaders query in the background and deliver on the main thread: runs the main
     * thread's work until none has come for 200 ms (at most 4 s).
     */
    public static void settle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        // quiet counts the 20 ms rounds in a row that found the main looper idle: 10 such rounds
        // (200 ms) end the wait, and i caps it at 200 rounds (about 4 s of sleep). For example, if
        // work arrives at round 3, quiet restarts and the loop ends at round 13.
        for (int quiet = 0, i = 0; quiet < 10 && i < 200; quiet++, i++) {
            Thread.sleep(20);
            if (!ShadowLooper.shadowMainLooper().isIdle()) {
                ShadowLooper.idleMainLooper();
                // Set to -1 because the loop's quiet++ runs next, bringing it back to 0.
                quiet = -1;
            }
        }
    }

    /** The note and pagemark icons of the page shown. */
    static ViewGroup pageIcons(ReaderActivity reader) {
        PagesFragment pages = reader.getPageFragment();
        // The pager tags each page view with its position, and that view's parent frame holds the
        // icons drawn over the page.
        return ((PagesPagerAdapter.PageFrameLayout) pages.pager.findViewWithTag(pages.pager.getCurrentItem())
                .getParent()).getPagemarksNotesHolder();
    }

    static PageJsBridge polar(ReaderActivity reader) {
        PagesFragment pages = reader.getPageFragment();
        // The bridge the page's script calls by the name "polar"; tests call it directly, as the
        // page would.
        return (PageJsBridge) shadowOf((WebView) pages.pager.findViewWithTag(pages.pager.getCurrentItem()))
                .getJavascriptInterface("polar");
    }

    static android.app.AlertDialog confirm(ReaderActivity reader) {
        // The confirm fragment holds a framework AlertDialog, not the support one used by the
        // pagemark dialog.
        return (android.app.AlertDialog) ((DialogFragment) reader.getSupportFragmentManager()
                .findFragmentByTag("confirmdialog")).getDialog();
    }

    static EditText editor(ReaderActivity reader) {
        return (EditText) reader.findViewById(R.id.reader_note_editor_text);
    }

    public static int count(String sql) {
        // Reads the first column of the first row, so it serves both for COUNT(*) and for a single
        // stored value; the query must return at least one row.
        Cursor cursor = ReaderUtils.notesStore().rawQuery(sql, null);
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        return n;
    }

    @Test
    public void noteIsWrittenShownOpenedEmptiedAndDeleted() throws Exception {
        ReaderActivity reader = openReader();
        ListView notes = (ListView) reader.findViewById(R.id.reader_global_notes_view);
        // Opens the note editor for the page shown.
        shadowOf(reader).clickMenuItem(R.id.reader_menu_note);
        editor(reader).setText("Springs feed rivers");
        reader.findViewById(R.id.reader_note_editor_save).performClick();
        settle();
        assertFalse(reader.sidebar.isNoteEditorOpen());
        assertEquals(1, notes.getAdapter().getCount());

        // Its icon on the page opens it; the edit is saved.
        pageIcons(reader).getChildAt(0).performClick();
        assertEquals("Springs feed rivers", editor(reader).getText().toString());
        editor(reader).setText("Springs and streams");
        reader.findViewById(R.id.reader_note_editor_save).performClick();
        settle();
        assertEquals("Springs and streams", ((Note) notes.getAdapter().getItem(0)).content);

        // The global list opens it too, and its delete button removes it.
        notes.performItemClick(null, 0, 0);
        assertEquals("Springs and streams", editor(reader).getText().toString());
        reader.findViewById(R.id.reader_note_editor_delete).performClick();
        settle();
        assertEquals(0, notes.getAdapter().getCount());
        assertEquals(0, pageIcons(reader).getChildCount());

        // A note emptied in the editor is deleted when the editor closes.
        shadowOf(reader).clickMenuItem(R.id.reader_menu_note);
        editor(reader).setText("Mouths");
        // The editor ends up empty after having held text.
        editor(reader).setText("");
        assertTrue(reader.sidebar.dismissEditor());
        settle();
        assertEquals(0, notes.getAdapter().getCount());
        // Checks the store, not just the list: no row with a note is left behind.
        assertEquals(0, count("SELECT COUNT(*) FROM notes WHERE note IS NOT NULL"));
    }

    @Test
    public void pagemarkIsAddedHighlightedShownAndRemoved() throws Exception {
        ReaderActivity reader = openReader();
        ListView marks = (ListView) reader.findViewById(R.id.reader_global_pagemarks_view);
        shadowOf(reader).clickMenuItem(R.id.reader_menu_pagemark);
        settle();
        PageMarkDialog dialog = (PageMarkDialog) reader.getSupportFragmentManager().findFragmentByTag("pagemark");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, Pagemark.IMPORTANT.ordinal(), 0);
        settle();
        assertEquals(1, pageIcons(reader).getChildCount());
        assertEquals(Pagemark.IMPORTANT, ((PagemarkRecord) marks.getAdapter().getItem(0)).type);

        // Opened again, the dialog highlights the mark the page has, and no other.
        shadowOf(reader).clickMenuItem(R.id.reader_menu_pagemark);
        settle();
        dialog = (PageMarkDialog) reader.getSupportFragmentManager().findFragmentByTag("pagemark");
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // The mark the page has gets the selected-item colour as its background; the others get
        // none.
        assertEquals(ContextCompat.getColor(reader, R.color.material_selected_item),
                ((ColorDrawable) list.getAdapter().getView(Pagemark.IMPORTANT.ordinal(), null, list).getBackground()).getColor());
        assertNull(list.getAdapter().getView(Pagemark.KNOW.ordinal(), null, list).getBackground());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();

        // A long press in the list, or a tap on its icon on the page, asks to remove it, with the
        // mark's icon.
        marks.getOnItemLongClickListener().onItemLongClick(marks, null, 0, 0);
        settle();
        // assertSame shows that getPagemarkIcon hands out the very drawable that the confirm
        // dialog shows.
        assertSame(ReaderActivity.getPagemarkIcon(reader, Pagemark.IMPORTANT, false),
                ((ImageView) confirm(reader).findViewById(android.R.id.icon)).getDrawable());
        // Cancelling keeps the mark, so its icon is still there to tap.
        confirm(reader).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        pageIcons(reader).getChildAt(0).performClick();
        settle();
        confirm(reader).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, marks.getAdapter().getCount());
        assertEquals(0, pageIcons(reader).getChildCount());
    }

    @Test
    public void pageScriptRatingTextAndMessageAreKept() throws Exception {
        ReaderActivity reader = openReader();
        // Statement 2 is rated 4; it is stored as a pending self-evaluation of the first page's
        // chapter, c1.
        polar(reader).rate(2, 4);
        polar(reader).setText("river_notes", "Rivers run to the sea");
        polar(reader).message("Well done");
        settle();
        SelfEvaluations.SelfEvaluationRecord rating = SelfEvaluations.pendingSelfEvaluations(reader.getPublication()).get(0);
        assertEquals("c1", rating.chapter.id);
        assertEquals(2, rating.statementNumber);
        assertEquals(4, rating.rating);
        assertEquals("Rivers run to the sea", polar(reader).getText("river_notes"));
        assertEquals("Well done", reader.getSupportFragmentManager().findFragmentByTag("messagedialog")
                .getArguments().getString("message"));
    }

    @Test
    public void chapterContentsGetNotesPagemarksProgressAndTheServersPerformance() throws Exception {
        server = StandIn.start();
        String token = StandIn.signIn(server);
        Publication history = StandIn.install("history");
        // Posts a performance request and syncs tracking data with the token, so the performance
        // figures the server holds are stored locally before the reader opens.
        EventBus.getInstance().post(new PerformanceRequest(history));
        assertTrue(ReaderUtils.syncTrackingData(history, false, token));
        // Marks page c1/s1/p2 as done, which accounts for the 33 in the first chapter's progress.
        ProgressFaker.saveProgress(history, "c1/s1/p2", true);
        ContentValues values = new ContentValues();
        values.put("publication_code", "history");
        values.put("page_id", "c1/s2/p1");
        values.put("note", "Deltas");
        ReaderUtils.insertNote(values);
        // The same values are reused, so the pagemark row has the same publication and page as the
        // note.
        values.remove("note");
        values.put("mark", Pagemark.TEST.ordinal());
        ReaderUtils.pagemarkStore().insert("pagemarks", values);

        ReaderActivity reader = openReader();
        // Lets the reader's server work finish before the contents are read.
        StandIn.drain();
        ChapterContentsView contents = reader.chapterContents;
        assertEquals("Deltas", contents.notes.forPage(history.findPage("c1/s2/p1")).get(0).content);
        assertEquals(Pagemark.TEST, contents.pagemarks.forPage(history.findPage("c1/s2/p1")).get(0).type);
        // One progress value per chapter: c1 has one page done, and c2 has none.
        assertEquals(Arrays.asList(33, 0), contents.progress);
        // The second entry is quiz c2; its score must equal the one saved locally by the sync
        // above.
        assertEquals(count("SELECT score FROM performance WHERE quiz_id = 'c2'"), contents.performances.get(1).score);
        assertEquals(10, contents.performances.get(1).maxScore);
    }

    @Test
    public void publicationSyncSendsNotesRatingsAndTexts() throws Exception {
        server = StandIn.start();
        StandIn.signIn(server);
        ReaderActivity reader = openReader();
        shadowOf(reader).clickMenuItem(R.id.reader_menu_note);
        editor(reader).setText("Springs feed rivers");
        // The note is saved with no settle, and the sync below still sends it.
        reader.findViewById(R.id.reader_note_editor_save).performClick();
        polar(reader).rate(1, 5);
        polar(reader).setText("river_notes", "Deltas");
        ReaderUtils.startPublicationSync(reader.getPublication(), false);
        StandIn.drain();
        assertEquals("Springs feed rivers", server.tracking.all(StandIn.USER, "history", "notes").getJSONObject(0).getString("content"));
        assertEquals(5, server.tracking.all(StandIn.USER, "history", "self_evaluation").getJSONObject(0).getInt("rating"));
        assertEquals("Deltas", server.tracking.all(StandIn.USER, "history", "synced_texts").getJSONObject(0).getString("value"));
        // A successful sync clears the needs_sync flag on every note row.
        assertEquals(0, count("SELECT COUNT(*) FROM notes WHERE needs_sync = 1"));
    }

    @Test
    public void aMarkThePageHasIsNotAddedAgain() throws Exception {
        ReaderActivity reader = openReader();
        // Picks the same mark twice on the same page.
        for (int i = 0; i < 2; i++) {
            shadowOf(reader).clickMenuItem(R.id.reader_menu_pagemark);
            settle();
            PageMarkDialog dialog = (PageMarkDialog) reader.getSupportFragmentManager().findFragmentByTag("pagemark");
            ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, Pagemark.KNOW.ordinal(), 0);
            settle();
        }
        assertEquals(1, count("SELECT COUNT(*) FROM pagemarks"));
    }

    @Test
    public void performanceIsLeftOutWhenTheServerCannotBeReached() throws Exception {
        server = StandIn.start();
        StandIn.signIn(server);
        // Stopped before the reader opens, so its performance request cannot be answered.
        server.stop();
        ReaderActivity reader = openReader();
        StandIn.drain();
        // With no answer, performances stays null, and progress is zero for both chapters since no
        // progress was saved.
        assertNull(reader.chapterContents.performances);
        assertEquals(Arrays.asList(0, 0), reader.chapterContents.progress);
    }
}
