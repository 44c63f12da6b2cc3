package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Access to the tables of info.db through its one open helper ({@link DataCleaner#getHelper()}).
 * Every write tells the live {@link QueryLoader}s to load again.
 */
public class TrackingDatabase {

    /**
     * The server's answer to one part of a tracking-data sync, applied by {@link #post}.
     */
    public interface Result {
        void apply(SQLiteDatabase db);
    }

    public SQLiteDatabase getDatabase() {
        return DataCleaner.getHelper().getWritableDatabase();
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return getDatabase().rawQuery(sql, selectionArgs);
    }

    public long insert(String table, ContentValues values) {
        long id = getDatabase().insert(table, null, values);
        notifyChanged();
        return id;
    }

    public long insertWithConflict(String table, ContentValues values, int conflictAlgorithm) {
        long id = getDatabase().insertWithOnConflict(table, null, values, conflictAlgorithm);
        notifyChanged();
        return id;
    }

    public int update(String table, ContentValues values, String selection, String[] selectionArgs) {
        int count = getDatabase().update(table, values, selection, selectionArgs);
        notifyChanged();
        return count;
    }

    public int delete(String table, String selection, String[] selectionArgs) {
        int count = getDatabase().delete(table, selection, selectionArgs);
        notifyChanged();
        return count;
    }

    /**
     * A loader of the rows that the SQL query gives; it loads again after each write.
     */
    public QueryLoader query(String sql, String[] selectionArgs) {
        return new QueryLoader(BearApplication.instance, this, sql, selectionArgs);
    }

    /**
     * Applies a sync result in one transaction.
     */
    public void post(Result result) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            result.apply(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChanged();
    }

    /**
     * Stores a row that the server sent: updates the synced rows that match the key, or adds the
     * row when none matches. A row still waiting to be sent keeps its own values.
     */
    static void merge(SQLiteDatabase db, String table, ContentValues values, String keyWhere, String[] keyArgs) {
        values.put("needs_sync", 0);
        if (db.update(table, values, keyWhere + " AND needs_sync = 0", keyArgs) == 0
                && DatabaseUtils.queryNumEntries(db, table, keyWhere, keyArgs) == 0) {
            db.insert(table, null, values);
        }
    }

    /**
     * Marks the row with this id as synced.
     */
    static void markSynced(SQLiteDatabase db, String table, long id) {
        db.execSQL("UPDATE " + table + " SET needs_sync = 0 WHERE _id = ?", new Object[]{id});
    }

    static Handler handler;

    static final Runnable NOTIFY = new Runnable() {
        @Override
        public void run() {
            List<QueryLoader> loaders;
            synchronized (QueryLoader.live) {
                loaders = new ArrayList<>(QueryLoader.live);
            }
            for (QueryLoader loader : loaders) {
                // Loaders of an earlier application (as of an earlier test) are left alone.
                if (loader.getContext() == BearApplication.instance) {
                    loader.onContentChanged();
                }
            }
        }
    };

    /**
     * Tells every started loader, on the main thread, that the tables have changed; writes made
     * before the main thread gets to it are told once.
     */
    public static synchronized void notifyChanged() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacks(NOTIFY);
        handler.post(NOTIFY);
    }
}
