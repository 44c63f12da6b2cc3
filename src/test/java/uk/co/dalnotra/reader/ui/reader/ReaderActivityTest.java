/*
 * Opens ReaderActivity under Robolectric on sample modules and checks where it opens, paging and
 * history, the sidebar, link handling, the text-grade setting, help, recreation and commands sent
 * from pages. open() installs the module, adds a library row when missing, passes extras and idles
 * the main looper. currentWebView and client reach the shown page's web view and its
 * ReaderWebViewClient, which tests call directly in place of a page's own link clicks. In
 * "history" the pager items 0 to 3 are c1/s1/p1, c1/s1/p2, c1/s2/p1 and c2/s1/p1.
 */
package uk.co.dalnotra.reader.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.SeekBar;

import app.content.PageInfo;
import app.content.Publication;
import app.content.SampleModules;
import app.dialog.GradeOffsetDialogFragment;
import app.dialog.ReaderWebViewClient;
import app.reader.pages.PagesFragment;
import app.reader.util.ReaderUtils;
import app.storage.ModuleRepository;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.co.dalnotra.reader.ui.help.HelpReaderActivity;
import uk.co.dalnotra.reader.ui.pager.PagesPagerAdapter;
import uk.nimbl.educatorsolutions.R;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    /**
     * Calls Publication.clearAll after each test, since every test opens publications through
     * open().
     */
    @After
    public void tearDown() {
        Publication.clearAll();
    }

    /** Installs a sample as the library does (module folder and row), then opens the reader. */
    static ActivityController<ReaderActivity> open(String code, String... extras) throws Exception {
        // Copies the sample module into the app's storage; the row added below makes it look
        // installed.
        SampleModules.install(RuntimeEnvironment.getApplication(), code);
        // Inserts a row at download state 3 with status 10 only when none exists, so several opens
        // in one test reuse the same row.
        if (ModuleRepository.find(code) == null) ModuleRepository.insert(new ModuleRepository.Publication(0, code, code, null, null, 1, 1, 0, 3,
                0, 0, null, null, 10, null, 0, 0, 0, code, 0, false, 0, null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra("fs_publication_code", code);
        // Extras come in key/value pairs, for example "page_id", "c1/s1/p2"; an odd count throws.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        // Runs posted work such as page loading, so callers see the opened page.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static BearWebView currentWebView(ReaderActivity reader) {
        PagesFragment pages = reader.getPageFragment();
        // Looks the view up by a tag equal to the pager's current index, which gives the web view
        // of the page on screen.
        return (BearWebView) pages.pager.findViewWithTag(pages.pager.getCurrentItem());
    }

    static ReaderWebViewClient client(ReaderActivity reader) {
        BearWebView webView = currentWebView(reader);
        // Tests call this client directly to simulate link clicks and resource requests.
        return (ReaderWebViewClient) shadowOf(webView).getWebViewClient();
    }

    @Test
    public void opensAtPageIdChapterIdOrFirstPage() throws Exception {
        ReaderActivity reader = open("history", "page_id", "c1/s1/p2").get();
        assertEquals("c1/s1/p2", reader.currentPage.id);
        // "c1/s1/p2" is the second page, so the pager sits at item 1 and the web view loads that
        // page's HTML from the module folder.
        assertEquals(1, reader.getPageFragment().pager.getCurrentItem());
        assertTrue(shadowOf(currentWebView(reader)).getLastLoadedUrl().endsWith("/modules/history/c1/s1/p2.html"));

        // chapter_id "c2" opens that chapter's first page, and with no extras the reader opens at
        // the first page.
        assertEquals("c2/s1/p1", open("history", "chapter_id", "c2").get().currentPage.id);
        assertEquals("c1/s1/p1", open("history").get().currentPage.id);
        // An unknown page falls back to the chapter, and without one to the first page.
        assertEquals("c2/s1/p1", open("history", "page_id", "c9/s1/p1", "chapter_id", "c2").get().currentPage.id);
        assertEquals("c1/s1/p1", open("history", "page_id", "c9/s1/p1").get().currentPage.id);
    }

    @Test
    public void pagingFollowsInSidebarAndHistoryAndBackReturns() throws Exception {
        ActivityController<ReaderActivity> controller = open("history");
        ReaderActivity reader = controller.get();
        PagesPagerAdapter adapter = reader.getPageFragment().pagerAdapter;
        // The first page's title fades once the pager is ready.
        assertSame(adapter.titleFaders.get(0), adapter.fadingView);
        assertEquals("Springs", ((android.widget.TextView) adapter.fadingView).getText().toString());

        // Item 3 is c2/s1/p1, the first page of the second chapter. The sidebar therefore checks
        // chapter 1 and highlights that page's chunk, and history holds the start page plus this
        // one.
        reader.getPageFragment().pager.setCurrentItem(3);
        PageInfo.Page page = reader.getPublication().pages.get(3);
        assertSame(page, reader.currentPage);
        assertEquals(1, ((ChapterListView) reader.findViewById(R.id.reader_chapter_list_view)).getCheckedItemPosition());
        assertSame(page.chunk, reader.chapterContents.highlightedChunk);
        assertEquals(2, reader.pageHistory.history.size());
        ShadowLooper.idleMainLooper();
        // Visibility is signalled to the page's script once the looper runs.
        assertTrue(shadowOf(currentWebView(reader)).getLastEvaluatedJavascript().contains("'became-visible'"));

        // Back first returns to the previous page in history; with history spent, it finishes the
        // reader.
        reader.onBackPressed();
        assertEquals("c1/s1/p1", reader.currentPage.id);
        assertEquals(0, reader.getPageFragment().pager.getCurrentItem());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void savedPageOpensNextTime() throws Exception {
        ActivityController<ReaderActivity> controller = open("history", "page_id", "c1/s2/p1");
        // Pausing, stopping and destroying stores the current page in the "pub.history"
        // preferences, and opening with that id lands there again.
        controller.pause().stop().destroy();
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("pub.history", 0)
                .getString("current_page", null);
        assertEquals("c1/s2/p1", open("history", "page_id", saved).get().currentPage.id);
    }

    @Test
    public void choosesChapterAndSectionFromSidebar() throws Exception {
        ReaderActivity reader = open("history").get();
        ChapterListView chapters = (ChapterListView) reader.findViewById(R.id.reader_chapter_list_view);
        // Item 1 is the second chapter, so the reader goes to its first page, c2/s1/p1.
        chapters.performItemClick(null, 1, 1);
        assertEquals("c2/s1/p1", reader.currentPage.id);
        assertEquals(1, chapters.getCheckedItemPosition());

        // Opens chapter 0's section list, whose views are tagged with their sections. Clicking
        // section 1 goes to c1/s2/p1, pager item 2.
        reader.onChapterOpened(reader.getPublication().chapters.get(0));
        View section = reader.chapterContents.findViewWithTag(reader.getPublication().chapters.get(0).sections.get(1));
        section.performClick();
        assertEquals("c1/s2/p1", reader.currentPage.id);
        assertEquals(2, reader.getPageFragment().pager.getCurrentItem());
    }

    @Test
    public void linksOpenPagesBlobsAndOtherApps() throws Exception {
        ReaderActivity reader = open("songs").get();
        ReaderWebViewClient client = client(reader);
        client.shouldOverrideUrlLoading(client.webView, "bear://c1/s1/p2");
        assertEquals("c1/s1/p2", reader.currentPage.id);

        client.shouldOverrideUrlLoading(client.webView, "bear://song");
        Intent blob = shadowOf(reader).getNextStartedActivity();
        assertEquals("uk.co.dalnotra.reader.ui.blob.BlobKaraokeActivity", blob.getComponent().getClassName());
        assertEquals("song", blob.getStringExtra("bear_target_id"));
        client.shouldOverrideUrlLoading(client.webView, "bear://song");
        assertNull(shadowOf(reader).getNextStartedActivity());
        // The blob screen's return lets the next link open one again.
        reader.onActivityResult(1, 0, null);
        assertTrue(shadowOf(currentWebView(reader)).getLastEvaluatedJavascript().contains("'closed-blob'"));
        client.shouldOverrideUrlLoading(client.webView, "bear://song");
        assertNotNull(shadowOf(reader).getNextStartedActivity());
        // A blob screen may send the reader to a page.
        reader.onActivityResult(1, 5, new Intent().putExtra("blob_page_link_id", "c1/s1/p1"));
        assertEquals("c1/s1/p1", reader.currentPage.id);

        // mailto links start ACTION_SENDTO, web links start an intent carrying the same URL, and
        // bearfile links become content URIs for the file in the module's folder.
        client.shouldOverrideUrlLoading(client.webView, "mailto:teacher@example.org");
        assertEquals(Intent.ACTION_SENDTO, shadowOf(reader).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(client.webView, "https://example.org/a");
        assertEquals("https://example.org/a", shadowOf(reader).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(client.webView, "bearfile://blobs/song/song.ass");
        Intent file = shadowOf(reader).getNextStartedActivity();
        assertEquals("content", file.getData().getScheme());
        assertTrue(file.getDataString().endsWith("/modules/songs/blobs/song/song.ass"));
    }

    /** Opens the text-grade setting, moves its bar to the given progress and presses OK. */
    static void chooseGrade(ReaderActivity reader, int progress) {
        // Opens the settings dialog from the menu and looks it up by its "settings" tag after the
        // looper runs.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.reader_menu_settings));
        ShadowLooper.idleMainLooper();
        GradeOffsetDialogFragment dialog = (GradeOffsetDialogFragment) reader.getSupportFragmentManager()
                .findFragmentByTag("settings");
        android.app.AlertDialog alert = (android.app.AlertDialog) dialog.getDialog();
        ((SeekBar) alert.findViewById(R.id.grade_chooser_bar)).setProgress(progress);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void textGradeSettingReloadsHeldPagesWithTheNewStyleSheet() throws Exception {
        // Both the shown page and the held neighbour at item 1 reload once after the offset
        // changes. The grade style sheet URL is then served from assets/grade_offset2.css.
        ReaderActivity reader = open("history").get();
        BearWebView shown = currentWebView(reader);
        BearWebView neighbour = (BearWebView) reader.getPageFragment().pager.findViewWithTag(1);
        chooseGrade(reader, 5);
        assertEquals(2, ReaderUtils.getGradeOffset(reader));
        assertEquals(1, shadowOf(shown).getReloadInvocations());
        assertEquals(1, shadowOf(neighbour).getReloadInvocations());

        ReaderWebViewClient client = client(reader);
        WebResourceResponse css = client.shouldInterceptRequest(client.webView, reader.getUrls().gradeCssUrl);
        File expected = reader.getStorage().getFile("assets/grade_offset2.css");
        assertEquals(new String(Files.readAllBytes(expected.toPath()), "UTF-8").trim(),
                ReaderUtils.readStream(css.getData()).trim());

        // OK with the offset unchanged loads nothing again.
        chooseGrade(reader, 5);
        // Choosing the same offset again adds no reload to either page.
        assertEquals(1, shadowOf(shown).getReloadInvocations());
        assertEquals(1, shadowOf(neighbour).getReloadInvocations());
    }

    @Test
    public void helpOpensReaderHelpAndTheDevelopmentItemShows() throws Exception {
        ReaderActivity reader = open("history").get();
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.reader_menu_help));
        Intent help = shadowOf(reader).getNextStartedActivity();
        assertEquals(HelpReaderActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(HelpReaderActivity.HelpPage.READER, help.getSerializableExtra("uk.co.dalnotra.reader.helppage"));
        // The toolbar menu contains the development item.
        assertNotNull(((Toolbar) reader.findViewById(R.id.reader_appbar)).getMenu().findItem(R.id.reader_menu_devel));
    }

    @Test
    public void recreatedReaderKeepsPageAndHistory() throws Exception {
        ActivityController<ReaderActivity> controller = open("history", "page_id", "c1/s1/p2");
        // Moves to item 3 and recreates. The page and pager position survive, and back still
        // returns to c1/s1/p2, so the history survives too.
        controller.get().getPageFragment().pager.setCurrentItem(3);
        controller.recreate();
        ShadowLooper.idleMainLooper();
        ReaderActivity reader = controller.get();
        assertEquals("c2/s1/p1", reader.currentPage.id);
        assertEquals(3, reader.getPageFragment().pager.getCurrentItem());
        reader.onBackPressed();
        assertEquals("c1/s1/p2", reader.currentPage.id);
    }

    @Test
    public void unknownLinksAreIgnoredAndCommandsReachTheReader() throws Exception {
        ReaderActivity reader = open("history").get();
        ReaderWebViewClient client = client(reader);
        assertTrue(client.shouldOverrideUrlLoading(client.webView, "bear://nowhere"));
        assertEquals("c1/s1/p1", reader.currentPage.id);
        assertNull(shadowOf(reader).getNextStartedActivity());
        // A module without the offset's style sheet gives an empty one.
        reader.getStorage().getFile("assets/grade_offset0.css").delete();
        assertEquals(0, client.shouldInterceptRequest(client.webView, reader.getUrls().gradeCssUrl).getData().available());
        client.shouldOverrideUrlLoading(client.webView, "bear://hide-sidebar");
        assertEquals(View.GONE, reader.sidebar.getVisibility());
        client.shouldOverrideUrlLoading(client.webView, "bear://close");
        assertTrue(reader.isFinishing());
    }
}
