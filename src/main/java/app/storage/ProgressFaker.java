package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.content.PageInfo;
import app.content.Publication;

/**
 * The progress table: which of a publication's tasks (its pages) are completed. Rows that wait to
 * be sent have needs_sync 1; the development menu adds random ("fake") progress.
 */
public class ProgressFaker {

    /**
     * A task's progress as read from the table.
     */
    public static class ProgressRecord {
        public final long id;
        public final PageInfo.Page task;
        public final boolean completed;

        public ProgressRecord(long id, PageInfo.Page task, boolean completed) {
            this.id = id;
            this.task = task;
            this.completed = completed;
        }
    }

    public static TrackingDatabase store;

    public static TrackingDatabase getStore() {
        if (store == null) {
            store = new TrackingDatabase();
        }
        return store;
    }

    /**
     * Stores a progress row for the task, replacing any earlier one, to be sent by the next sync.
     */
    public static void saveProgress(Publication publication, String taskId, boolean completed) {
        ContentValues values = new ContentValues();
        values.put("publication_code", publication.code);
        values.put("task_id", taskId);
        values.put("completed", completed ? 1 : 0);
        values.put("needs_sync", 1);
        getStore().insertWithConflict("progress", values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Marks a random choice of the publication's pages completed or not.
     */
    public static void addFakeProgress(Publication publication) {
        Random random = new Random();
        for (PageInfo.Page page : publication.pages) {
            if (random.nextBoolean()) {
                saveProgress(publication, page.id, random.nextBoolean());
            }
        }
    }

    /**
     * The rows waiting to be sent whose task is a page of the publication.
     */
    public static List<ProgressRecord> pendingProgress(Publication publication) {
        List<ProgressRecord> records = new ArrayList<>();
        Cursor cursor = getStore().rawQuery("SELECT _id, task_id, completed FROM progress"
                + " WHERE publication_code = ? AND needs_sync = 1", new String[]{publication.code});
        try {
            while (cursor.moveToNext()) {
                try {
                    records.add(new ProgressRecord(cursor.getLong(0), publication.findPage(cursor.getString(1)), cursor.getInt(2) != 0));
                } catch (Publication.PageNotFoundException e) {
                    // A task the publication no longer has is not sent.
                }
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /**
     * Leaves no row of the publication waiting to be sent.
     */
    public static void clearProgress(Publication publication) {
        ContentValues values = new ContentValues();
        values.put("needs_sync", 0);
        getStore().update("progress", values, "publication_code = ? AND needs_sync = 1", new String[]{publication.code});
    }
}
