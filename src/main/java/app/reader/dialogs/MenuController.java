package app.reader.dialogs;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.educatorsolutions.R;

/**
 * The reader's menu in its app bar: a note or a pagemark for the page, the text-grade setting,
 * help, and the development menu until it is hidden.
 */
public class MenuController {

    /** What the menu's items do in the reader. */
    public interface MenuListener {
        void createNoteForPage();
        void createPagemarkForPage();
        void openSettings();
        void openHelp();
    }

    public final ReaderActivity activity;
    public final DevelMenu develMenu;
    public final MenuListener listener;
    /** The view that shows the menu. */
    public final View menuView;
    public boolean develMenuHidden;

    public MenuController(ReaderActivity activity, Toolbar readerToolbar, Toolbar headerToolbar,
            DevelMenu develMenu, MenuListener listener) {
        this.activity = activity;
        this.menuView = readerToolbar;
        this.develMenu = develMenu;
        this.listener = listener;
    }

    public void populateMenu(Menu menu) {
        menu.clear();
        activity.getMenuInflater().inflate(R.menu.reader_menu, menu);
        if (develMenuHidden) {
            menu.removeItem(R.id.reader_menu_devel);
        }
    }

    /** Items other than the reader's own go to the development menu. */
    public boolean dispatchItem(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.reader_menu_note) {
            listener.createNoteForPage();
        } else if (id == R.id.reader_menu_pagemark) {
            listener.createPagemarkForPage();
        } else if (id == R.id.reader_menu_settings) {
            listener.openSettings();
        } else if (id == R.id.reader_menu_help) {
            listener.openHelp();
        } else if (id == R.id.reader_menu_devel) {
            return false;
        } else {
            develMenu.handleMenuItem(id, this);
        }
        return true;
    }

    public void saveState(Bundle outState) {
        outState.putBoolean("devel_menu_hidden", develMenuHidden);
    }

    public void restoreState(Bundle savedInstanceState) {
        develMenuHidden = savedInstanceState.getBoolean("devel_menu_hidden");
    }
}
