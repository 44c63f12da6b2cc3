package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import java.util.HashSet;
import java.util.Set;

/**
 * A loader of a raw SQL query on info.db, made by {@link TrackingDatabase#query}. It loads again
 * when the database reports a change, and closes the cursors it replaces.
 */
public class QueryLoader extends AsyncTaskLoader<Cursor> {
    /** The loaders started and not yet reset. */
    static final Set<QueryLoader> live = new HashSet<>();

    public final TrackingDatabase database;
    public final String sql;
    public final String[] selectionArgs;
    public Cursor cursor;

    public QueryLoader(Context context, TrackingDatabase database, String sql, String[] selectionArgs) {
        super(context);
        this.database = database;
        this.sql = sql;
        this.selectionArgs = selectionArgs;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor result = database.rawQuery(sql, selectionArgs);
        // Fills the cursor window here, off the main thread.
        result.getCount();
        return result;
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        synchronized (live) {
            live.add(this);
        }
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        synchronized (live) {
            live.remove(this);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
