package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.content.PageInfo;
import app.content.Publication;

/**
 * The self_evaluations table: the ratings that the user gives to a chapter's statements (a page's
 * rating), one per chapter and statement number. Rows that wait to be sent have needs_sync 1.
 */
public class SelfEvaluations {

    /**
     * One rating as read from the table; the timestamp is in seconds.
     */
    public static class SelfEvaluationRecord {
        public final long id;
        public final PageInfo chapter;
        public final int statementNumber;
        public final int rating;
        public final int timestamp;

        public SelfEvaluationRecord(long id, PageInfo chapter, int statementNumber, int rating, int timestamp) {
            this.id = id;
            this.chapter = chapter;
            this.statementNumber = statementNumber;
            this.rating = rating;
            this.timestamp = timestamp;
        }
    }

    /** Each publication's ratings as last reloaded, by publication code. */
    public static final Map<String, List<SelfEvaluationRecord>> loaded = new HashMap<>();

    public static TrackingDatabase store;

    public static TrackingDatabase getStore() {
        if (store == null) {
            store = new TrackingDatabase();
        }
        return store;
    }

    /**
     * Stores the rating, replacing an earlier one for the same statement. A rating that did not
     * come from the server waits to be sent.
     */
    public static void save(Context context, PageInfo chapter, int statementNumber, int rating, boolean fromServer) {
        ContentValues values = new ContentValues();
        values.put("publication_code", chapter.publication.code);
        values.put("chapter_id", chapter.id);
        values.put("statement_number", statementNumber);
        values.put("rating", rating);
        values.put("timestamp", (int) (System.currentTimeMillis() / 1000L));
        values.put("needs_sync", fromServer ? 0 : 1);
        getStore().insertWithConflict("self_evaluations", values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads the publication's ratings again into {@link #loaded}.
     */
    public static List<SelfEvaluationRecord> reload(Publication publication) {
        List<SelfEvaluationRecord> records = read(publication, "");
        loaded.put(publication.code, records);
        return records;
    }

    /**
     * The ratings waiting to be sent.
     */
    public static List<SelfEvaluationRecord> pendingSelfEvaluations(Publication publication) {
        return read(publication, " AND needs_sync = 1");
    }

    static List<SelfEvaluationRecord> read(Publication publication, String condition) {
        List<SelfEvaluationRecord> records = new ArrayList<>();
        Cursor cursor = getStore().rawQuery("SELECT _id, chapter_id, statement_number, rating, timestamp"
                + " FROM self_evaluations WHERE publication_code = ?" + condition, new String[]{publication.code});
        try {
            while (cursor.moveToNext()) {
                try {
                    records.add(new SelfEvaluationRecord(cursor.getLong(0), publication.findChapter(cursor.getString(1)),
                            cursor.getInt(2), cursor.getInt(3), cursor.getInt(4)));
                } catch (Publication.PageNotFoundException e) {
                    // A chapter the publication no longer has is left out.
                }
            }
        } finally {
            cursor.close();
        }
        return records;
    }
}
