package app.storage;

import android.database.sqlite.SQLiteDatabase;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Holds the open helper of info.db and removes one publication's tracking data on request.
 */
public class DataCleaner {
    /** The one open helper of info.db; closed and cleared by a soft reset. */
    public static InfoDatabaseHelper helper;

    public static DataCleaner instance;

    /**
     * The helper of the running application; a new application (as each test starts) gets its
     * own.
     */
    public static synchronized InfoDatabaseHelper getHelper() {
        if (helper == null || helper.context != BearApplication.instance) {
            helper = new InfoDatabaseHelper(BearApplication.instance);
        }
        return helper;
    }

    public static DataCleaner getInstance() {
        if (instance == null) {
            instance = new DataCleaner();
        }
        return instance;
    }

    /**
     * Deletes the publication's notes, pagemarks, stored texts, self-evaluations, progress and
     * performance, and sets its sync numbers back to 0 so that the next sync fetches it all again.
     */
    public void submit(CleanDataRequest request) {
        String code = request.publication.code;
        String[] args = {code};
        SQLiteDatabase db = getHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            for (String table : new String[]{"notes", "pagemarks", "self_evaluations", "progress", "performance"}) {
                db.delete(table, "publication_code = ?", args);
            }
            StoredTexts.deletePublication(db, code);
            db.execSQL("UPDATE publications SET progress_sync_num = 0, performance_sync_num = 0,"
                    + " self_evaluation_sync_num = 0, text_sync_num = 0, note_sync_num = 0 WHERE code = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        TrackingDatabase.notifyChanged();
    }
}
