package app.reader.dialogs;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.co.dalnotra.reader.ui.reader.SidebarView;
import uk.nimbl.educatorsolutions.R;

/**
 * Opens and closes the reader's sidebar drawer, with the app bar's toggle. A layout without a
 * drawer shows the sidebar pinned beside the pages.
 */
public class DrawerController {
    public final DrawerLayout drawerLayout;
    public final boolean pinned;
    public ActionBarDrawerToggle toggle;
    public SidebarView sidebar;

    public DrawerController(ReaderActivity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        this.drawerLayout = drawerLayout;
        pinned = drawerLayout == null;
        if (!pinned) {
            toggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                    R.string.reader_drawer_open, R.string.reader_drawer_close);
            drawerLayout.addDrawerListener(toggle);
        }
    }

    public void openDrawer() {
        if (!pinned) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /** After a choice in the sidebar: the page shows, unless a note is being edited there. */
    public void syncState() {
        if (!pinned && !sidebar.isNoteEditorOpen()) {
            drawerLayout.closeDrawers();
        }
    }

    /** A note editor that was open stays in sight. */
    public void restoreState(Bundle savedInstanceState, boolean noteEditorOpen) {
        if (noteEditorOpen) {
            openDrawer();
        }
    }
}
