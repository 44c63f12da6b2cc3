/*
 * Maps rows of the publications table to Publication objects and back, through a TrackingDatabase
 * held in a static field and created on first use. Reads look up each column by name through
 * PublicationColumn, so the column order of SELECT * does not matter. Writes build ContentValues
 * from every stored field except the row id. Publication objects track their own changes: the
 * setters set dirty, save() writes through update(), and insert() and update() clear it. A few
 * static helpers take the caller's SQLiteDatabase instead, so sync code can read has_text_sync or
 * store sync numbers inside its own transaction.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.base.ModuleInfo;
import app.content.ModuleStorage;
import uk.co.dalnotra.reader.core.BearApplication;

/**
 * The publications table of info.db: one row per publication that the user holds, with its
 * state on the server, its download and installation state and its tracking-data sync numbers.
 */
public class ModuleRepository {

    /**
     * Declaration order is the order of the row constructor's values after the id.
     */
    public enum PublicationColumn {
        /**
         * ID is read for the row id but never written, since toValues leaves _id to the table's
         * AUTOINCREMENT.
         */
        ID("_id"),
        CODE("code"),
        TITLE("title"),
        SUBTITLE("subtitle"),
        DETAILS("details"),
        INSTALLED_VERSION("installed_version"),
        AVAILABLE_VERSION("available_version"),
        DOWNLOAD_ID("download_id"),
        DOWNLOAD_STATE("download_state"),
        PROGRESS("progress"),
        TOTAL_BYTES("total_bytes"),
        OFFER_TEXT("offer_text"),
        SKU("sku"),
        STATUS("status"),
        LONG_DESCRIPTION("long_description"),
        PROGRESS_SYNC_NUM("progress_sync_num"),
        PERFORMANCE_SYNC_NUM("performance_sync_num"),
        SELF_EVALUATION_SYNC_NUM("self_evaluation_sync_num"),
        SORT_TITLE("sort_title"),
        TEXT_SYNC_NUM("text_sync_num"),
        HAS_TEXT_SYNC("has_text_sync"),
        NOTE_SYNC_NUM("note_sync_num"),
        LOCKED_MESSAGE("locked_message"),
        /**
         * The last three columns are not constructor arguments; readPublication sets them on the
         * object after building it.
         */
        DOWNLOADED_BYTES("downloaded_bytes"),
        EXTRACTED_PARTS("extracted_parts"),
        PART_COUNT("part_count");

        public final String columnName;

        PublicationColumn(String columnName) {
            this.columnName = columnName;
        }

        @Override
        public String toString() {
            // Returning the column name means a constant placed in a string gives that name.
            return columnName;
        }
    }

    /**
     * One row of the publications table. The setters mark the row dirty when a value changes, and
     * {@link #save()} writes a dirty row.
     */
    public static class Publication implements Serializable {
        public long id;
        public String code;
        public String title;
        public String subtitle;
        public String details;
        public int installedVersion;
        public int availableVersion;
        public long downloadId;
        public int downloadState;
        public int progress;
        public int totalBytes;
        public String offerText;
        public String sku;
        public int status;
        public String longDescription;
        public int progressSyncNum;
        public int performanceSyncNum;
        public int selfEvaluationSyncNum;
        public String sortTitle;
        public int textSyncNum;
        /** Set once the publication's texts are kept in the stored texts, which are then synced. */
        public boolean hasTextSync;
        public int noteSyncNum;
        public String lockedMessage;
        public int downloadedBytes;
        public int extractedParts;
        /**
         * The constructor leaves this at 1; readPublication then overwrites it from the row.
         */
        public int partCount = 1;
        /** The code whose cover icon the library shows. */
        public String coverPath;
        /**
         * Set only by the setters and resetProgress. Assigning a public field directly does not
         * set it, so save() would skip that change. insert and update clear it.
         */
        public boolean dirty;

        /**
         * The argument order follows PublicationColumn from ID through LOCKED_MESSAGE, which is
         * how readPublication passes them.
         */
        public Publication(long id, String code, String title, String subtitle, String details,
                           int installedVersion, int availableVersion, long downloadId, int downloadState,
                           int progress, int totalBytes, String offerText, String sku, int status,
                           String longDescription, int progressSyncNum, int performanceSyncNum,
                           int selfEvaluationSyncNum, String sortTitle, int textSyncNum, boolean hasTextSync,
                           int noteSyncNum, String lockedMessage) {
            this.id = id;
            this.code = code;
            // The cover starts as the publication's own code, and a caller can point it at another
            // code afterwards. It is not stored in the table.
            this.coverPath = code;
            this.title = title;
            this.subtitle = subtitle;
            this.details = details;
            this.installedVersion = installedVersion;
            this.availableVersion = availableVersion;
            this.downloadId = downloadId;
            this.downloadState = downloadState;
            this.progress = progress;
            this.totalBytes = totalBytes;
            this.offerText = offerText;
            this.sku = sku;
            this.status = status;
            this.longDescription = longDescription;
            this.progressSyncNum = progressSyncNum;
            this.performanceSyncNum = performanceSyncNum;
            this.selfEvaluationSyncNum = selfEvaluationSyncNum;
            this.sortTitle = sortTitle;
            this.textSyncNum = textSyncNum;
            this.hasTextSync = hasTextSync;
            this.noteSyncNum = noteSyncNum;
            this.lockedMessage = lockedMessage;
        }

        public void setStatus(int status) {
            // Only a real change marks the row dirty, so setting the value it already has leaves a
            // following save() with nothing to write.
            if (this.status != status) {
                this.status = status;
                dirty = true;
            }
        }

        public void setDownloadState(int downloadState) {
            if (this.downloadState != downloadState) {
                this.downloadState = downloadState;
                dirty = true;
            }
        }

        public void setAvailableVersion(int availableVersion) {
            if (this.availableVersion != availableVersion) {
                this.availableVersion = availableVersion;
                dirty = true;
            }
        }

        public void setLockedMessage(String lockedMessage) {
            // Compared with equal, so null against null counts as the same and null against text
            // counts as a change.
            if (!equal(this.lockedMessage, lockedMessage)) {
                this.lockedMessage = lockedMessage;
                dirty = true;
            }
        }

        public void setOfferText(String offerText) {
            if (!equal(this.offerText, offerText)) {
                this.offerText = offerText;
                dirty = true;
            }
        }

        /**
         * Clears the download byte counters.
         */
        public void resetProgress() {
            // Example: downloadedBytes 0, progress 40 and totalBytes 0 become all 0 and mark the
            // row dirty. If all three are already 0, dirty stays as it was.
            if (downloadedBytes != 0 || progress != 0 || totalBytes != 0) {
                downloadedBytes = 0;
                progress = 0;
                totalBytes = 0;
                dirty = true;
            }
        }

        /**
         * True for an entitled publication (status 10) that is not downloaded (download state 0)
         * or has parts still to download (state 5): the states that a download starts from.
         */
        public boolean canDownload() {
            // Example: status 10 with download state 5 gives true, status 10 with state 1 gives
            // false, and any status other than 10 gives false.
            return status == 10 && (downloadState == 0 || downloadState == 5);
        }

        /**
         * Writes the row when a value has changed since it was read or last saved.
         */
        public void save() {
            if (dirty) {
                // update matches by code, so for a publication that has no row yet this writes
                // nothing, yet dirty is still cleared.
                update(this);
            }
        }

        static boolean equal(String a, String b) {
            // Null-safe String comparison: equal(null, null) is true and equal(null, "a") is
            // false.
            return a == null ? b == null : a.equals(b);
        }
    }

    /**
     * Created lazily by getDatabase, which find, loadAll, insert, update, delete and
     * getPendingDownloadIds use.
     */
    public static TrackingDatabase database;

    public static TrackingDatabase getDatabase() {
        if (database == null) {
            database = new TrackingDatabase();
        }
        return database;
    }

    /**
     * The query of every row, to which callers may append an ORDER BY.
     */
    public static String getSelection() {
        // find appends its WHERE clause to this string.
        return "SELECT * FROM publications";
    }

    /**
     * Reads the cursor's current row, or its first row when it is not yet on one. Null when
     * there is no row. The cursor stays open.
     */
    public static Publication readPublication(Cursor cursor) {
        // A fresh cursor sits before its first row, so it is moved there, and an empty result
        // gives null. A cursor that loadAll has already advanced is read where it stands.
        if (cursor.isBeforeFirst() && !cursor.moveToFirst()) {
            return null;
        }
        // A cursor moved past its last row has no current row to read.
        if (cursor.isAfterLast()) {
            return null;
        }
        // has_text_sync is kept as 0 or 1 and turned into a boolean by comparing it with 0.
        Publication p = new Publication(
                getLong(cursor, PublicationColumn.ID),
                getString(cursor, PublicationColumn.CODE),
                getString(cursor, PublicationColumn.TITLE),
                getString(cursor, PublicationColumn.SUBTITLE),
                getString(cursor, PublicationColumn.DETAILS),
                getInt(cursor, PublicationColumn.INSTALLED_VERSION),
                getInt(cursor, PublicationColumn.AVAILABLE_VERSION),
                getLong(cursor, PublicationColumn.DOWNLOAD_ID),
                getInt(cursor, PublicationColumn.DOWNLOAD_STATE),
                getInt(cursor, PublicationColumn.PROGRESS),
                getInt(cursor, PublicationColumn.TOTAL_BYTES),
                getString(cursor, PublicationColumn.OFFER_TEXT),
                getString(cursor, PublicationColumn.SKU),
                getInt(cursor, PublicationColumn.STATUS),
                getString(cursor, PublicationColumn.LONG_DESCRIPTION),
                getInt(cursor, PublicationColumn.PROGRESS_SYNC_NUM),
                getInt(cursor, PublicationColumn.PERFORMANCE_SYNC_NUM),
                getInt(cursor, PublicationColumn.SELF_EVALUATION_SYNC_NUM),
                getString(cursor, PublicationColumn.SORT_TITLE),
                getInt(cursor, PublicationColumn.TEXT_SYNC_NUM),
                getInt(cursor, PublicationColumn.HAS_TEXT_SYNC) != 0,
                getInt(cursor, PublicationColumn.NOTE_SYNC_NUM),
                getString(cursor, PublicationColumn.LOCKED_MESSAGE));
        p.downloadedBytes = getInt(cursor, PublicationColumn.DOWNLOADED_BYTES);
        p.extractedParts = getInt(cursor, PublicationColumn.EXTRACTED_PARTS);
        p.partCount = getInt(cursor, PublicationColumn.PART_COUNT);
        return p;
    }

    static String getString(Cursor cursor, PublicationColumn column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column,
        // so a query that selects fewer columns than SELECT * fails here rather than reading a
        // wrong one.
        return cursor.getString(cursor.getColumnIndexOrThrow(column.columnName));
    }

    static int getInt(Cursor cursor, PublicationColumn column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column.columnName));
    }

    static long getLong(Cursor cursor, PublicationColumn column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column.columnName));
    }

    static ContentValues toValues(Publication p) {
        ContentValues values = new ContentValues();
        // _id is left out, so insert gets a new id from AUTOINCREMENT and update keeps the
        // existing one. coverPath and dirty are not columns and are not stored.
        values.put(PublicationColumn.CODE.columnName, p.code);
        values.put(PublicationColumn.TITLE.columnName, p.title);
        values.put(PublicationColumn.SUBTITLE.columnName, p.subtitle);
        values.put(PublicationColumn.DETAILS.columnName, p.details);
        values.put(PublicationColumn.INSTALLED_VERSION.columnName, p.installedVersion);
        values.put(PublicationColumn.AVAILABLE_VERSION.columnName, p.availableVersion);
        values.put(PublicationColumn.DOWNLOAD_ID.columnName, p.downloadId);
        values.put(PublicationColumn.DOWNLOAD_STATE.columnName, p.downloadState);
        values.put(PublicationColumn.PROGRESS.columnName, p.progress);
        values.put(PublicationColumn.TOTAL_BYTES.columnName, p.totalBytes);
        values.put(PublicationColumn.OFFER_TEXT.columnName, p.offerText);
        values.put(PublicationColumn.SKU.columnName, p.sku);
        values.put(PublicationColumn.STATUS.columnName, p.status);
        values.put(PublicationColumn.LONG_DESCRIPTION.columnName, p.longDescription);
        values.put(PublicationColumn.PROGRESS_SYNC_NUM.columnName, p.progressSyncNum);
        values.put(PublicationColumn.PERFORMANCE_SYNC_NUM.columnName, p.performanceSyncNum);
        values.put(PublicationColumn.SELF_EVALUATION_SYNC_NUM.columnName, p.selfEvaluationSyncNum);
        values.put(PublicationColumn.SORT_TITLE.columnName, p.sortTitle);
        values.put(PublicationColumn.TEXT_SYNC_NUM.columnName, p.textSyncNum);
        // Stored as 1 or 0, which is how readPublication and isStored read it back.
        values.put(PublicationColumn.HAS_TEXT_SYNC.columnName, p.hasTextSync ? 1 : 0);
        values.put(PublicationColumn.NOTE_SYNC_NUM.columnName, p.noteSyncNum);
        values.put(PublicationColumn.LOCKED_MESSAGE.columnName, p.lockedMessage);
        values.put(PublicationColumn.DOWNLOADED_BYTES.columnName, p.downloadedBytes);
        values.put(PublicationColumn.EXTRACTED_PARTS.columnName, p.extractedParts);
        values.put(PublicationColumn.PART_COUNT.columnName, p.partCount);
        return values;
    }

    /**
     * The row of the publication with this code, or null.
     */
    public static Publication find(String code) {
        Cursor cursor = getDatabase().rawQuery(getSelection() + " WHERE code = ?", new String[]{code});
        try {
            // readPublication builds a new object from the row's values, so closing the cursor
            // afterwards leaves the result usable.
            return readPublication(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Every row, by code.
     */
    public static Map<String, Publication> loadAll() {
        // LinkedHashMap keeps the query's row order. code is UNIQUE in the table, so no entry
        // replaces another.
        Map<String, Publication> result = new LinkedHashMap<>();
        Cursor cursor = getDatabase().rawQuery(getSelection(), null);
        try {
            while (cursor.moveToNext()) {
                // moveToNext has just placed the cursor on a row, so readPublication reads that
                // row and does not return null here.
                Publication p = readPublication(cursor);
                result.put(p.code, p);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Adds the row and gives the publication its row id.
     */
    public static long insert(Publication p) {
        // The returned row id becomes the object's id. The object now matches its row, so it is no
        // longer dirty.
        p.id = getDatabase().insert("publications", toValues(p));
        p.dirty = false;
        return p.id;
    }

    /**
     * Writes every value of the row with the publication's code.
     */
    public static void update(Publication p) {
        // Every column is written from the object. A value changed in the row since this object
        // was read, such as a sync number stored by storeSyncNum or has_text_sync set by
        // markStored, is replaced by the object's value.
        getDatabase().update("publications", toValues(p), "code = ?", new String[]{p.code});
        p.dirty = false;
    }

    public static void delete(String code) {
        // Removes only the publications row; the tracking tables, keyed by publication_code, keep
        // their rows.
        getDatabase().delete("publications", "code = ?", new String[]{code});
    }

    /**
     * The download ids of the rows whose download is waiting to be extracted or being extracted
     * (download states 1, 2, 6 and 7).
     */
    public static List<Long> getPendingDownloadIds() {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("SELECT download_id FROM publications"
                + " WHERE download_state IN (1, 2, 6, 7) AND download_id >= 0", null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * The module info of the installed publication with this code.
     */
    public static ModuleInfo getModule(String code) {
        // Reads the module info through a ModuleStorage built from the running application and
        // this code.
        return ModuleInfo.read(new ModuleStorage(BearApplication.instance, code));
    }

    /**
     * Whether the publication's texts have been moved into the stored texts.
     */
    public static boolean isStored(SQLiteDatabase db, String code) {
        // Uses the caller's database, so it can run inside the caller's transaction. A code with
        // no row gives false because moveToFirst fails.
        Cursor cursor = db.rawQuery("SELECT has_text_sync FROM publications WHERE code = ?", new String[]{code});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            cursor.close();
        }
    }

    public static void markStored(SQLiteDatabase db, String code, boolean stored) {
        ContentValues values = new ContentValues();
        values.put(PublicationColumn.HAS_TEXT_SYNC.columnName, stored ? 1 : 0);
        // A code with no row updates nothing.
        db.update("publications", values, "code = ?", new String[]{code});
    }

    /**
     * Stores a sync number that the server sent; -1 (none sent) leaves the row as it is.
     */
    static void storeSyncNum(SQLiteDatabase db, String code, PublicationColumn column, int syncNum) {
        // Any negative number is skipped, not just -1. Zero is stored, and it is the value
        // DataCleaner resets these columns to. Example: syncNum 7 for NOTE_SYNC_NUM sets
        // note_sync_num to 7.
        if (syncNum < 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(column.columnName, syncNum);
        db.update("publications", values, "code = ?", new String[]{code});
    }
}
