/*
 * Runs the publication reader screen. A pager fragment shows the pages, and a drawer sidebar holds
 * the chapter list, the chapter contents, lists of notes and pagemarks, and a note editor. Every
 * route to a page goes through showPage: pager swipes, chapter, chunk and pagemark picks, note
 * edits, bear links and the back button. showPage pushes the previous page onto pageHistory, sets
 * currentPage and refreshes the sidebar, and showPageInPager also moves the pager. Loaded notes,
 * pagemarks, progress and performance data arrive through listener callbacks and are passed on to
 * the sidebar views. Saved instance state carries the page id, the history, and the sidebar,
 * contents, drawer and menu state across recreation.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.content.BaseActivity;
import app.content.PageInfo;
import app.content.Publication;
import app.publication.ExtractionFlags;
import edu.reader.app.core.base.ReaderPreferences;
import app.storage.Note;
import app.storage.NoteColumn;
import edu.reader.app.core.model.NotesData;
import app.storage.Pagemark;
import app.storage.PagemarkRecord;
import edu.reader.app.core.model.PagemarksData;
import app.dialog.BaseConfirmDialogFragment;
import app.dialog.GradeOffsetDialogFragment;
import edu.reader.app.core.ui.bear.BearLinkLauncher;
import app.reader.pages.PagesFragment;
import app.reader.dialogs.BearLinkHandler;
import edu.reader.app.core.ui.reader.ChapterListAdapter;
import edu.reader.app.core.ui.reader.ChunkListener;
import app.reader.dialogs.DevelMenu;
import app.reader.dialogs.DrawerController;
import edu.reader.app.core.ui.reader.GlobalNotesAdapter;
import edu.reader.app.core.ui.reader.GlobalPagemarksAdapter;
import app.reader.dialogs.IconCache;
import app.reader.dialogs.MenuController;
import edu.reader.app.core.ui.reader.NoteEditorRequest;
import edu.reader.app.core.ui.reader.NoteEditorViewFactory;
import edu.reader.app.core.ui.reader.OpenReason;
import edu.reader.app.core.ui.reader.PageHistory;
import edu.reader.app.core.ui.reader.PageListener;
import app.reader.dialogs.PageMarkDialog;
import app.reader.dialogs.PendingHandler;
import edu.reader.app.core.ui.reader.PerformanceLoader;
import app.reader.util.ReaderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.co.dalnotra.reader.ui.help.HelpReaderActivity;
import uk.nimbl.educatorsolutions.R;

/**
 * The class implements every listener its helpers need, so the adapters, list views, loader and
 * menu controller built in onCreate all call back into this one object. It then turns their events
 * into showPage calls or note and pagemark changes.
 */
public class ReaderActivity extends BaseActivity implements PagesFragment.PagesHost,
        PerformanceLoader.PerformanceListener, ChapterListAdapter.ChapterSelectionListener,
        PageListener.PageSelectionListener, ChunkListener.ChunkSelectionListener,
        GlobalNotesAdapter.NoteListener, GlobalPagemarksAdapter.PagemarkListener,
        MenuController.MenuListener, NoteEditorRequest.NoteEditListener {

    /**
     * Holds the page last accepted by showPage and is null until the first page is shown. onStop
     * checks it for null, but onSaveInstanceState, onChapterOpened, createNoteForPage and
     * createPagemarkForPage read it without a check.
     */
    public PageInfo.Page currentPage;
    public DrawerController drawerController;
    public MenuController menuController;
    public IconCache iconCache;
    public SidebarView sidebar;
    public ChapterContentsView chapterContents;
    public GlobalNotesAdapter globalNotesAdapter;
    public GlobalPagemarksAdapter globalPagemarksAdapter;
    /**
     * A stack of earlier page ids: showPage pushes onto it and onBackPressed pops its last entry.
     * Its list is put straight into the saved instance state.
     */
    public PageHistory pageHistory;
    public BearLinkHandler bearLinkHandler;
    /**
     * Its pending runnable runs in onResume and is removed from its handler in onPause, so
     * deferred work only runs while the activity is in the foreground.
     */
    public PendingHandler pendingHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Publication pub = getPublication();

        // The loader is handed this activity, which implements PerformanceListener, and is not
        // kept in a field.
        new PerformanceLoader(this, pub, getMobapiClient());
        pendingHandler = new PendingHandler(pub);
        bearLinkHandler = new BearLinkHandler(this);

        // The layout must be set before any of the findViewById calls below, because every view
        // lookup in the rest of onCreate depends on it.
        setContentView(R.layout.reader_activity);

        final Toolbar readerToolbar = (Toolbar)findViewById(R.id.reader_appbar);
        // When the layout has no app bar toolbar, no support action bar is set and both title
        // branches are skipped.
        if(readerToolbar != null) {
            setSupportActionBar(readerToolbar);
            if(getResources().getBoolean(R.bool.reader_show_title_in_appbar)) {
                final ActionBar actionBar = getSupportActionBar();
                final Publication titlePub = getPublication();
                final CharSequence title;
                if(titlePub.subtitle == null) {
                    title = titlePub.title;
                } else {
                    // For the title "Maths" and the subtitle "Book 2", the text becomes "Maths
                    // Book 2" and the span below runs from index 6 to index 12.
                    final SpannableString styledTitle = new SpannableString(titlePub.title + " " + titlePub.subtitle);
                    // the subtitle part after the space gets its own text appearance
                    styledTitle.setSpan(new TextAppearanceSpan(this, R.style.reader_appbar_pub_subtitle),
                            titlePub.title.length() + 1, styledTitle.length(), 0);
                    title = styledTitle;
                }
                actionBar.setTitle(title);
            } else {
                // With the resource flag off, the bar shows no title at all rather than the
                // default activity label.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }

        // The controller's pinned flag decides, throughout this class, whether the drawer toggle
        // and closeDrawers are used at all.
        drawerController = new DrawerController(this,
                (DrawerLayout)findViewById(R.id.reader_drawer_layout), readerToolbar);

        iconCache = new IconCache(this);

        final Publication sidebarPub = getPublication();
        final Toolbar headerToolbar = (Toolbar)findViewById(R.id.reader_sidebar_header_toolbar);
        final TextView mainTitleView = (TextView)findViewById(R.id.reader_sidebar_header_pub_main_title);
        final TextView subtitleView = (TextView)findViewById(R.id.reader_sidebar_header_pub_subtitle);
        mainTitleView.setText(sidebarPub.title);
        final String subtitle = sidebarPub.subtitle;
        if(subtitle != null) {
            subtitleView.setText(subtitle);
        } else {
            // GONE rather than INVISIBLE, so a publication without a subtitle leaves no empty line
            // in the header.
            subtitleView.setVisibility(View.GONE);
        }

        // The sidebar gets a factory for its note editor view here; openNoteEditor and
        // createNoteForPage later ask it to show that editor.
        sidebar = (SidebarView)findViewById(R.id.reader_sidebar_view);
        sidebar.setNoteEditorViewFactory(new NoteEditorViewFactory(this));

        final ChapterListView chapterList = (ChapterListView)findViewById(
                R.id.reader_chapter_list_view);
        chapterList.setAdapter(new ChapterListAdapter(sidebarPub, this));

        chapterContents = (ChapterContentsView)findViewById(R.id.reader_chapter_contents_view);
        // Both listeners wrap this activity, so selections in the contents view come back through
        // the selection methods here, such as onChunkSelected.
        chapterContents.setListeners(new PageListener(this), new ChunkListener(this));

        globalNotesAdapter = new GlobalNotesAdapter(sidebarPub, this);
        final GlobalNoteListView globalNotesView = (GlobalNoteListView)findViewById(
                R.id.reader_global_notes_view);
        globalNotesView.setAdapter(globalNotesAdapter);

        globalPagemarksAdapter = new GlobalPagemarksAdapter(sidebarPub, this);
        final GlobalPagemarkListView globalPagemarksView = (GlobalPagemarkListView)findViewById(
                R.id.reader_global_pagemarks_view);
        globalPagemarksView.setAdapter(globalPagemarksAdapter);

        // The drawer controller is given the sidebar only after the sidebar view has been found
        // above.
        drawerController.sidebar = sidebar;

        final DevelMenu develMenu = new DevelMenu(this, pub);
        // The menu controller receives both toolbars, the development menu and this activity as
        // its MenuListener, so menu picks return through the listener methods this class
        // implements.
        menuController = new MenuController(this,
                readerToolbar, headerToolbar,
                develMenu,
                this);
        pageHistory = new PageHistory();

        // After recreation the fragment manager may already hold the fragment tagged "page", so a
        // new one is added only when none is found; adding another would put a second pager
        // fragment into the container.
        if(getPageFragment() == null) {
            final PagesFragment pageFragment = new PagesFragment();
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.reader_pages_container, pageFragment, "page");
            transaction.commit();
        }
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Running the commit at once lets showPageInPager, which looks the fragment up by its tag,
        // find it later in this same onCreate call.
        fragmentManager.executePendingTransactions();

        // On a fresh start the first page comes from the intent; on recreation
        // onRestoreInstanceState chooses it instead.
        if(savedInstanceState == null) {

            final Intent intent = getIntent();
            PageInfo.Page page;

            // The launching intent must carry extras. A missing "page_id" only leads on to the
            // chapter lookup below.
            final String targetPageId = intent.getExtras().getString("page_id");

            if(targetPageId != null) {
                try {
                    page = getPublication().findPage(targetPageId);
                } catch(Publication.PageNotFoundException e) {
                    page = null;
                }
            } else {
                page = null;
            }

            // The fallback order is the page id, then the first page of the first section of the
            // named chapter, then the publication's first page. A chapter that cannot be found
            // leaves page null for the next step.
            if(page == null) {
                final String targetChapterId = intent.getExtras().getString("chapter_id");
                if(targetChapterId != null) {
                    try {
                        page = getPublication().findChapter(targetChapterId).sections.get(0).pages.get(0);
                    } catch(Publication.PageNotFoundException e) {
                    }
                }
            }

            // If even the first page cannot be found, the activity finishes and returns before
            // showing anything, and currentPage stays null.
            try {
                if(page == null) {
                    page = getPublication().pageAt(0);
                }
            } catch(Publication.PageNotFoundException e) {
                finish();
                return;
            }

            showPageInPager(page, OpenReason.CREATED_ACTIVITY);
        }
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A pinned drawer does not use the toggle, so its state is synced only when the drawer is
        // unpinned. onOptionsItemSelected and onConfigurationChanged use the same guard.
        if(!drawerController.pinned) {
            drawerController.toggle.syncState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuController controller = menuController;
        // The devel item is inflated with the rest of the menu and then removed whenever the
        // controller marks it hidden.
        controller.activity.getMenuInflater().inflate(R.menu.reader_menu, menu);
        if(controller.develMenuHidden) {
            menu.removeItem(R.id.reader_menu_devel);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The toggle gets the first chance at each item, so the home button can open or close an
        // unpinned drawer without the item reaching the menu controller.
        if(!drawerController.pinned && drawerController.toggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Every other item is passed to the menu controller and then still to the base class, and
        // the base class's result is returned.
        menuController.dispatchItem(item);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // currentPage is read without a null check, so this needs a page to have been shown.
        // onRestoreInstanceState looks up the saved "page_id".
        outState.putString("page_id", currentPage.id);
        outState.putStringArrayList("page_id_history", pageHistory.history);
        sidebar.saveState(outState);
        chapterContents.saveState(outState);
        outState.putBoolean("drawer_was_pinned", drawerController.pinned);
        menuController.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Sidebar and contents are restored before the drawer, because the drawer controller is
        // told whether the note editor is open, and the sidebar only knows that after its own
        // restore.
        sidebar.restoreState(savedInstanceState);
        chapterContents.restoreState(savedInstanceState);
        drawerController.restoreState(savedInstanceState, sidebar.isNoteEditorOpen());
        super.onRestoreInstanceState(savedInstanceState);

        // History is restored before showPage runs below, so the page shown now is pushed on top
        // of the restored stack.
        pageHistory.restoreState(savedInstanceState);

        PageInfo.Page page;
        try {
            // A saved page id that no longer resolves falls back to the first page. If that also
            // fails, the activity finishes but still restores the menu state before returning.
            page = getPublication().findPage(savedInstanceState.getString("page_id"));
        } catch(Publication.PageNotFoundException e) {
            try {
                page = getPublication().pageAt(0);
            } catch(Publication.PageNotFoundException e2) {
                finish();
                menuController.restoreState(savedInstanceState);
                return;
            }
        }

        // RECREATED_ACTIVITY makes showPage skip expanding the chapter, which leaves the expansion
        // state restored into chapterContents above as it is.
        showPageInPager(page, OpenReason.RECREATED_ACTIVITY);
        menuController.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // The sidebar is resumed before the base class, and pending work runs only after the base
        // resume has finished.
        sidebar.resume();
        super.onResume();
        pendingHandler.runPending();
    }

    @Override
    public void onPause() {
        sidebar.pause();
        super.onPause();
        final PendingHandler handler = pendingHandler;
        // Removing the runnable cancels any pending work already posted, so none runs while the
        // activity is paused; onResume runs it again.
        handler.handler.removeCallbacks(handler.pendingRunnable);
    }

    @Override
    public void onStop() {
        // The page is written to the reader preferences under "current_page" only when one has
        // been shown. apply() writes the change asynchronously.
        if(currentPage != null) {
            final ReaderPreferences preferences = getReaderPreferences();
            final String pageId = currentPage.id;
            preferences.preferences.edit().putString("current_page", pageId).apply();
        }
        sidebar.stop();
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 marks the return of the bear link launcher. Whatever the result, the
        // launcher is marked closed so that openBearLink may launch again, and the page visible in
        // the pager is sent a "closed-blob" event.
        if(requestCode == 1) {
            final BearLinkHandler handler = bearLinkHandler;
            handler.launcherOpen = false;
            final PagesFragment pages = handler.activity.getPageFragment();
            if(pages != null) {
                final ViewPager pager = pages.pager;
                // The web view is looked up by a tag equal to the pager's current position. The
                // result is null when no attached view carries that tag, and then no event is
                // sent.
                final BearWebView webView = (BearWebView)pager.findViewWithTag(pager.getCurrentItem());
                if(webView != null) {
                    webView.sendEvent("closed-blob");
                }
            }
        }
        // This check runs whatever the request code was. Result code 5 requires data holding a
        // page id under "blob_page_link_id", which is then opened as a followed bear link.
        if(resultCode == 5) {
            showPageById(data.getStringExtra("blob_page_link_id"),
                    OpenReason.BEAR_LINK_FOLLOWED);
        }
    }

    public PagesFragment getPageFragment() {
        // Returns null until onCreate has added the fragment tagged "page".
        return (PagesFragment)getSupportFragmentManager().findFragmentByTag("page");
    }

    public PageInfo.Page getCurrentPage() {
        return currentPage;
    }

    public MenuController getMenuController() {
        return menuController;
    }

    @Override
    public void onPagerPageChanged(final PageInfo.Page page) {
        // A swipe has already moved the pager, so only the reader state is updated, through
        // showPage, without calling goToPage.
        showPage(page, OpenReason.SCROLLED_PAGER);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(!drawerController.pinned) {
            drawerController.toggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onNoteUpdated(final long localId, final String text, final boolean updated) {

        // While the editor is open, text is written only when it has changed and is not empty. An
        // emptied note is left in place here and is deleted only when the editor is closed or
        // saved.
        if(updated && !text.isEmpty()) {
            ReaderUtils.updateNoteText(localId, text);
        }
    }

    @Override
    public void onNoteEditorClosed(final long localId, final String text, final boolean updated) {
        // Empty text deletes the note even when it is unchanged, so a blank note made by
        // createNoteForPage and closed without typing is removed. Otherwise the text is written
        // only when it has changed.
        if(updated || text.isEmpty()) {
            if(text.isEmpty()) {
                ReaderUtils.deleteNote(localId);
            } else {
                ReaderUtils.updateNoteText(localId, text);
            }
        }
    }

    @Override
    public void showNote(final Note note) {
        openNoteEditor(note);
    }

    @Override
    public void onNotesLoaded(final NotesData data) {
        // The same loaded notes feed both the chapter contents view and the global notes list.
        chapterContents.setNotesData(data);
        globalNotesAdapter.setNotes(data);
    }

    @Override
    public void onNoteDoubleTapped(final Note note) {
        editNoteFromList(note);
    }

    @Override
    public void onPerformanceLoaded(final List<PerformanceLoader.Performance> performances) {
        chapterContents.setPerformanceData(performances);
    }

    @Override
    public void onPagemarksLoaded(final PagemarksData pagemarks) {
        chapterContents.setPagemarksData(pagemarks);
        globalPagemarksAdapter.setPagemarks(pagemarks);
    }

    @Override
    public void onProgressLoaded(final List<Integer> progress) {
        chapterContents.setProgressData(progress);
    }

    @Override
    public void onChapterSelected(final PageInfo chapter) {
        // The chapter must have at least one section that holds at least one page, because its
        // first page is taken with get(0) twice.
        showPageInPager(chapter.sections.get(0).pages.get(0), OpenReason.CHAPTER_SELECTED);
        drawerController.syncState();
    }

    @Override
    public void onChapterOpened(final PageInfo chapter) {
        // Opening a chapter in the list only expands it, without navigating. The highlighted chunk
        // is set again from currentPage, which must not be null.
        chapterContents.expandChapter(chapter);
        chapterContents.setHighlightedChunk(currentPage.highlightedChunk);
        sidebar.updateChapter();
    }

    @Override
    public void onChunkSelected(final PageInfo.Section chunk) {
        showPageInPager(chunk.pages.get(0), OpenReason.CHUNK_SELECTED);
        drawerController.syncState();
    }

    @Override
    public void onPagemarkTapped(final PagemarkRecord pagemark) {
        showPageInPager(pagemark.page, OpenReason.PAGEMARK_SELECTED);
        drawerController.syncState();
    }

    @Override
    public void editNoteFromList(final Note note) {
        // The reader moves to the note's page first, then opens the editor, so the editor sits
        // over the page the note belongs to. onNoteDoubleTapped also ends up here.
        showPageInPager(note.page, OpenReason.EDIT_NOTE_FROM_LIST);
        openNoteEditor(note);
    }

    @Override
    public void onPagemarkRemoveRequested(final PagemarkRecord pagemark) {
        showRemovePagemarkDialog(pagemark);
    }

    @Override
    public void openSettings() {
        final GradeOffsetDialogFragment gradeOffsetDialogFragment = new GradeOffsetDialogFragment();
        gradeOffsetDialogFragment.show(getSupportFragmentManager(), "settings");
    }

    /**
     * Called on the text-grade setting's OK. A changed offset reloads the pages the pager holds,
     * so that each asks for the new offset's style sheet.
     */
    public void onGradeOffsetChosen() {
        // ExtractionFlags.dirty is static and shared. It is cleared before the reload, so a later
        // OK with no change in the offset reloads nothing.
        if(ExtractionFlags.dirty) {
            ExtractionFlags.dirty = false;
            final ViewPager pager = getPageFragment().pager;
            // Only the pages the pager holds as child views right now are reloaded, and a child
            // without a page_web_view is skipped.
            for(int i = 0; i < pager.getChildCount(); i++) {
                final BearWebView webView = pager.getChildAt(i).findViewById(R.id.page_web_view);
                if(webView != null)
                    webView.reload();
            }
        }
    }

    @Override
    public void openHelp() {
        final Intent intent = new Intent(this, HelpReaderActivity.class);
        // The help activity is told which help page to open through this extra.
        intent.putExtra("uk.co.dalnotra.reader.helppage",
                HelpReaderActivity.HelpPage.READER);
        startActivity(intent);
    }

    @Override
    public void onNoteSaved(final long localId, final String text, final boolean updated) {
        // The same rule as in onNoteEditorClosed applies: empty text deletes the note and changed
        // text is written. The drawers are then closed when allowed.
        if(updated || text.isEmpty()) {
            if(text.isEmpty()) {
                ReaderUtils.deleteNote(localId);
            } else {
                ReaderUtils.updateNoteText(localId, text);
            }
        }
        closeDrawersIfUnpinned();
    }

    @Override
    public void onNoteDeleted(final long localId) {
        // The note is deleted first, and then the drawer is closed when it is unpinned and no
        // editor is open.
        ReaderUtils.deleteNote(localId);
        closeDrawersIfUnpinned();
    }

    public final void closeDrawersIfUnpinned() {
        // The sidebar selection is always reset. The drawer closes only when it is unpinned and no
        // note editor is still open, so a pinned drawer or an open editor keeps it on screen.
        sidebar.resetSelection();
        final DrawerController controller = drawerController;
        final boolean editorOpen = sidebar.isNoteEditorOpen();
        if(!controller.pinned && !editorOpen) {
            controller.drawerLayout.closeDrawers();
        }
    }

    public final void showPage(final PageInfo.Page page, final OpenReason reason) {
        final PageInfo.Page previousPage = currentPage;
        // Pages are compared by reference. Showing the same page object again does nothing, so no
        // duplicate history entry is pushed and the sidebar is not refreshed twice.
        if(page == previousPage) {
            return;
        }

        // The page being left is pushed together with the reason for the move. On the very first
        // call previousPage is null and is passed on as it is.
        pageHistory.push(previousPage, reason);
        currentPage = page;
        sidebar.showPage(currentPage, reason);
        if(reason != OpenReason.RECREATED_ACTIVITY) {
            chapterContents.expandChapter(currentPage.chapter);
        }
        chapterContents.setHighlightedChunk(currentPage.highlightedChunk);
    }

    public final void showPageInPager(final PageInfo.Page page, final OpenReason reason) {
        showPage(page, reason);
        // Unlike callers of getPageFragment, this code uses the result without a null check, so it
        // needs the fragment that onCreate adds.
        final PagesFragment pages = (PagesFragment)getSupportFragmentManager().findFragmentByTag("page");
        pages.goToPage(page);
    }

    /**
     * When the id is unknown, this returns false and changes nothing. openBearLink then tries the
     * id as a bear target; onBackPressed ignores the result.
     */
    public final boolean showPageById(final String pageId, final OpenReason reason) {
        try {
            showPageInPager(getPublication().findPage(pageId), reason);
            return true;
        } catch(Publication.PageNotFoundException e) {
            return false;
        }
    }

    @Override
    public void openBearLink(final String bearId) {
        // The id is first tried as a page id and then as a bear target. An id that matches neither
        // is dropped without any message.
        if(!showPageById(bearId, OpenReason.BEAR_LINK_FOLLOWED)) {
            try {
                final BearLinkHandler handler = bearLinkHandler;
                final PageInfo.BearTarget target = getPublication().findBearTarget(bearId);
                // only one bear link launcher may be open at a time
                if(!handler.launcherOpen) {
                    BearLinkLauncher.launch(handler.activity, target);
                    handler.launcherOpen = true;
                }
            } catch(Publication.PageNotFoundException e) {
            }
        }
    }

    @Override
    public void onPagemarkLongPressed(final PagemarkRecord pagemark) {
        showRemovePagemarkDialog(pagemark);
    }

    public final void showRemovePagemarkDialog(final PagemarkRecord pagemark) {
        final Bundle extras = new Bundle();
        // Everything the dialog needs goes into a Bundle, so the static dialog fragment can
        // rebuild its icon and carry out the removal from its arguments alone.
        extras.putInt("mark-ordinal", pagemark.type.ordinal());
        extras.putString("publication-code", getPublication().code);
        extras.putString("page-id", pagemark.page.id);

        final BaseConfirmDialogFragment.Builder builder =
                BaseConfirmDialogFragment.builderFor(new RemovePagemarkDialog());
        builder.args.putInt("title", R.string.remove_pagemark_dialog_title);
        // The message format is filled with the display title of the pagemark's type.
        final String message = String.format(getString(R.string.remove_pagemark_dialog_message_fmt),
                getString(pagemark.type.titleRes));
        builder.args.putString("message-str", message);
        builder.args.putBundle("extra", extras);
        builder.show(this);
    }

    /**
     * Static, so the fragment holds no reference to an outer activity instance. It reads the type
     * ordinal, publication code and page id from the "extra" bundle set by
     * showRemovePagemarkDialog.
     */
    public static class RemovePagemarkDialog extends BaseConfirmDialogFragment {

        @Override
        public Drawable getFallbackIcon() {
            final Bundle extras = getExtras();
            // The icon is rebuilt from the stored ordinal. It comes from the hosting
            // ReaderActivity's icon cache when one is found, and is otherwise a flat
            // primary-coloured drawable.
            return ReaderActivity.getPagemarkIcon(getActivity(), Pagemark.fromOrdinal(extras.getInt("mark-ordinal")), false);
        }

        @Override
        public void onConfirm(final Activity activity) {
            final Bundle extras = getExtras();
            // The pagemark to delete is identified by publication code, page id and type ordinal,
            // the same three values the dialog was given.
            ReaderUtils.deletePagemark(
                    extras.getString("publication-code"),
                    extras.getString("page-id"),
                    extras.getInt("mark-ordinal"));
        }
    }

    /**
     * Keeps separate icon maps for light and dark foregrounds. For a mark with ordinal 2 and
     * lightForeground true, the icon is built on the first request and the cached one is returned
     * after that. Without a ReaderActivity in the context chain, nothing is cached and a new
     * colour drawable is returned each time.
     */
    public static Drawable getPagemarkIcon(final Context context, final Pagemark mark, final boolean lightForeground) {
        final ReaderActivity activity = findReaderActivity(context);
        if(activity != null) {
            final IconCache cache = activity.iconCache;
            final Map<Integer, Drawable> icons = cache.getIcons(lightForeground);
            final Integer key = mark.ordinal();
            // icons are created on first use and cached per pagemark type
            if(!icons.containsKey(key)) {
                icons.put(key, ReaderUtils.buildPagemarkIcon(cache.context, mark.getIconRes(), lightForeground));
            }
            return icons.get(key);
        } else {
            return new ColorDrawable(ContextCompat.getColor(context, R.color.material_primary));
        }
    }

    /**
     * Walks down base contexts until it meets a ReaderActivity or a context that is not a
     * ContextWrapper, and returns null in the second case. A theme wrapper around the activity,
     * for example, is unwrapped in one step.
     */
    public static ReaderActivity findReaderActivity(final Context start) {
        Context context = start;

        while((context != null) && !(context instanceof ReaderActivity)) {
            if(context instanceof ContextWrapper) {
                context = ((ContextWrapper)context).getBaseContext();
            } else {
                context = null;
            }
        }

        try {
            return (ReaderActivity)context;
        } catch(final ClassCastException exp) {
            return null;
        }
    }

    public final void openNoteEditor(final Note note) {
        // The drawer is opened before the editor request, which carries the note's id and its
        // current text.
        drawerController.openDrawer();
        sidebar.showNoteEditor(new NoteEditorRequest.Request(note.id, note.content));
    }

    @Override
    public void onBackPressed() {
        // Gravity.START is the side of the sidebar drawer
        if((drawerController.pinned || drawerController.drawerLayout.isDrawerOpen(Gravity.START))
                && sidebar.dismissEditor()) {
            return;
        }
        // Reached when no editor was dismissed. An open, unpinned drawer uses up the press by
        // closing.
        if(!drawerController.pinned && drawerController.drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerController.drawerLayout.closeDrawers();
            return;
        }
        // History is popped from its end, so Back returns to the most recent earlier page. If that
        // id no longer resolves, showPageById returns false and the press ends without finishing
        // the activity.
        final ArrayList<String> history = pageHistory.history;
        final String previousPageId;
        if(history.isEmpty()) {
            previousPageId = null;
        } else {
            previousPageId = history.get(history.size() - 1);
            history.remove(history.size() - 1);
        }
        if(previousPageId != null) {
            showPageById(previousPageId, OpenReason.BACK_BUTTON_PRESSED);
        } else {
            finish();
        }
    }

    @Override
    public void closeActivity() {
        finish();
    }

    @Override
    public void createNoteForPage() {
        // A note row with empty text is inserted for the current page at once, with sync not yet
        // needed and no server id or update time. The editor opens on the returned handle, and
        // closing it with the text still empty deletes the row.
        drawerController.openDrawer();
        final Publication pub = getPublication();
        final PageInfo.Page page = currentPage;
        final ContentValues values = new ContentValues();
        values.put(NoteColumn.PUBLICATION_CODE.columnName, pub.code);
        values.put(NoteColumn.PAGE_ID.columnName, page.id);
        values.put(NoteColumn.NOTE.columnName, "");
        values.put(NoteColumn.NEEDS_SYNC.columnName, 0);
        values.putNull(NoteColumn.SERVER_ID.columnName);
        values.putNull(NoteColumn.UPDATED.columnName);
        final long handle = ReaderUtils.insertNote(values);
        sidebar.showNoteEditor(new NoteEditorRequest.Request(handle, ""));
    }

    @Override
    public void createPagemarkForPage() {
        final PageInfo.Page page = currentPage;
        // The dialog receives only the current page's id, so currentPage must be set before this
        // menu action runs.
        final PageMarkDialog dialog = new PageMarkDialog();
        final Bundle args = new Bundle();
        args.putString("page_id", page.id);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "pagemark");
    }

    @Override
    public void hideSidebar() {
        sidebar.hide();
    }

    @Override
    public void showSidebar() {
        sidebar.show();
    }
}
