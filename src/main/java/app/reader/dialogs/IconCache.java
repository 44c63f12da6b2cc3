package app.reader.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.storage.Pagemark;

import java.util.HashMap;
import java.util.Map;

/**
 * Pagemark icons built once per type: for the pages, and for lists on light or dark
 * foregrounds.
 */
public class IconCache {
    public final Context context;
    public final Map<Pagemark, Drawable> icons = new HashMap<Pagemark, Drawable>();
    public final Map<Integer, Drawable> lightIcons = new HashMap<Integer, Drawable>();
    public final Map<Integer, Drawable> darkIcons = new HashMap<Integer, Drawable>();

    public IconCache(Context context) {
        this.context = context;
    }

    public Map<Integer, Drawable> getIcons(boolean lightForeground) {
        return lightForeground ? lightIcons : darkIcons;
    }
}
