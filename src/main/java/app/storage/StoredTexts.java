/*
 * Keeps per-publication text values in the SQLite table "stored_texts", one row per
 * (publication_code, key) pair, through static helpers that share one lazily created
 * TrackingDatabase. Reads build a WHERE fragment and append it to the fixed SELECT, and query
 * reads each column at its Column ordinal. Writes replace any row with the same pair and store
 * empty strings as NULL. migratePreferences copies older preference entries into the table once
 * per publication.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.content.Publication;
import app.reader.util.ReaderUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.dalnotra.reader.core.BearApplication;

public class StoredTexts {

    /**
     * The constant order must match COLUMNS, because query reads cursor columns by ordinal.
     * toString yields the column name, so the constants concatenate straight into SQL.
     */
    public enum Column {
        ID("_id"),
        PUBLICATION_CODE("publication_code"),
        KEY("key"),
        VALUE("value"),
        UPDATED("updated"),
        NEEDS_SYNC("needs_sync");

        public String columnName;

        Column(String columnName) {
            this.columnName = columnName;
        }

        @Override
        public String toString(){
            return columnName;
        }
    }

    public static List<StoredTextRow> queryByKeys(String pubCode, List<String> keys) {
        // Builds one placeholder per key, then one for the code; for example, two keys give "key
        // IN (?,?) AND publication_code = ?".
        String sql = Column.KEY + " IN (" + TextUtils.join(",", Collections.nCopies(keys.size(), "?")) + ") AND " + Column.PUBLICATION_CODE + " = ?";
        // The code is appended to the caller's list so that it binds to the last placeholder. The
        // list must therefore be mutable, and it stays one element longer afterwards.
        keys.add(pubCode);

        return query(sql, keys.toArray(new String[]{}));
    }

    public static void save(String pubCode, String key, String data, boolean needsSync){
        ContentValues contentValues = new ContentValues();
        contentValues.put(Column.PUBLICATION_CODE.toString(), pubCode);
        contentValues.put(Column.KEY.toString(), key);
        // An empty string is stored as NULL, so getValue treats an empty value and an absent one
        // alike and returns null.
        contentValues.put(Column.VALUE.toString(), "".equals(data)? null : data);
        contentValues.put(Column.NEEDS_SYNC.toString(), needsSync?  1 : 0);
        int updateTime = (int) (System.currentTimeMillis() / 1000L);
        contentValues.put(Column.UPDATED.toString(), updateTime);

        // Combined with the UNIQUE pair from createTable, CONFLICT_REPLACE turns a second save of
        // the same key into a replacement. SQLite deletes the old row, so the new row gets a fresh
        // _id.
        StoredTexts.getHelper().insertWithConflict("stored_texts", contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static List<StoredTextRow> queryKeysWithPrefix(String pubCode, String keyPrefix) {
        // This is a prefix match, so "note" matches "note1" and "notes". LIKE ignores ASCII case
        // and treats any % or _ inside the prefix as a wildcard.
        String querySql = Column.PUBLICATION_CODE + " = ?  AND " +
                Column.KEY + " LIKE ? || '%';";

        return query(querySql, new String[]{pubCode, keyPrefix});
    }

    public static final String[] COLUMNS = {
            Column.ID.toString(),
            Column.PUBLICATION_CODE.toString(),
            Column.KEY.toString(),
            Column.VALUE.toString(),
            Column.UPDATED.toString(),
            Column.NEEDS_SYNC.toString(),
    };

    public static String baseSelectSql() {
        StringBuilder sb = new StringBuilder();
        for (String column : COLUMNS) {
            sb.append(column).append(",");
        }
        // Removes the single trailing comma, giving
        // "_id,publication_code,key,value,updated,needs_sync".
        String colList = sb.toString().replaceAll(",$",
                "");

        return String.format("SELECT %s FROM %s", colList, "stored_texts");
    }

    /**
     * Callers pass only the condition that follows WHERE, with parameters in placeholder order. A
     * NULL in updated becomes a null Integer, and any nonzero needs_sync reads as true.
     */
    public static List<StoredTextRow> query(String query, String[] parameters) {
        String sql = baseSelectSql() +
                " WHERE " +
                query +
                ";";

        List<StoredTextRow> resultsList = new ArrayList<>();
        Cursor cursor = getHelper().rawQuery(sql, parameters);

        while (cursor.moveToNext()) {
            StoredTextRow row = new StoredTextRow(
                    cursor.getLong(Column.ID.ordinal()),
                    cursor.getString(Column.PUBLICATION_CODE.ordinal()),
                    cursor.getString(Column.KEY.ordinal()),
                    cursor.getString(Column.VALUE.ordinal()),
                    cursor.isNull(Column.UPDATED.ordinal())?
                            null :
                            cursor.getInt(Column.UPDATED.ordinal()),
                    cursor.getInt(Column.NEEDS_SYNC.ordinal()) != 0
            );

            resultsList.add(row);
        }

        cursor.close();

        return resultsList;
    }

    public static String getValue(String pubCode, String key){
        String selection = Column.PUBLICATION_CODE + " = ?  AND " +
                Column.KEY + " = ?;";

        String[] selectionArgs = {pubCode, key};

        String sql = baseSelectSql() +
                " WHERE " +
                selection +
                ";";

        Cursor cursor = getHelper().rawQuery(sql, selectionArgs);

        // The UNIQUE pair allows at most one match, so the first row decides, and the cursor is
        // closed before returning.
        while (cursor.moveToNext()) {
            String value = cursor.getString(Column.VALUE.ordinal());
            cursor.close();
            return "".equals(value)? null : value;
        }

        cursor.close();
        return null;
    }

    public static List<StoredTextRow> getUnsynced(String pubCode) {
        // Matches rows saved with needsSync true and rows migrated from entries marked sync.
        String querySql =  Column.PUBLICATION_CODE + " = ? AND " + Column.NEEDS_SYNC + " = 1;";

        return query(querySql, new String[]{pubCode});
    }

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder("CREATE TABLE stored_texts (");
        sb.append(Column.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(Column.PUBLICATION_CODE).append(" TEXT NOT NULL, ");
        sb.append(Column.KEY).append(" TEXT NOT NULL, ");
        sb.append(Column.VALUE).append(" TEXT NULL, ");
        sb.append(Column.UPDATED).append(" INTEGER NULL, ");
        // The CHECK rejects any needs_sync value other than 0 or 1, and UNIQUE keeps one row per
        // key within each publication.
        sb.append(Column.NEEDS_SYNC).append(" INTEGER NOT NULL CHECK (").append(Column.NEEDS_SYNC).append(" IN (0, 1)) DEFAULT 0, ");
        sb.append("UNIQUE(").append(Column.PUBLICATION_CODE).append(", ").append(Column.KEY).append(")");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    public static class StoredTextRow {

        public long id;
        public String publicationCode;
        public String key;
        public String value;
        /**
         * Null for rows migrated from preferences, since those inserts store no time.
         */
        public Integer updated;

        public StoredTextRow(long id, String publicationCode, String key, String value, Integer updated, boolean needsSync) {
            this.id = id;
            this.publicationCode = publicationCode;
            this.key = key;
            this.value = value;
            this.updated = updated;
        }
    }

    public static TrackingDatabase helper;
    public static TrackingDatabase getHelper() {
        // The helper is created on first use and reused by every later call.
        if (helper == null) {
            helper = new TrackingDatabase();
        }

        return helper;
    }

    // Moves the publication's texts from the reader preferences into the table, once per publication
    public static void migratePreferences(SQLiteDatabase db, Publication publication) {
        String code = publication.code;
        List<Publication.TextEntry> entries = publication.texts;
        // Nothing happens for a publication without text entries or one already marked stored.
        if (entries == null) return;
        if (ModuleRepository.isStored(db, code)) return;

        Context ctx = BearApplication.instance;
        SharedPreferences prefs = ReaderUtils.getReaderPrefs(ctx);

        SharedPreferences.Editor e = prefs.edit();

        for (Publication.TextEntry item : entries) {
            if (item.prefKey == null) continue;
            // Old preference names carry a code prefix; for example, code "ABC" and prefKey
            // "notes" give "ABC:notes". The row itself is saved under item.key.
            String prefKey = code + ':' + item.prefKey;
            String value = prefs.getString(prefKey, null);
            if (value == null) continue;

            // Empty values are only removed from preferences, never inserted.
            if (!value.equals("")) {
                // Write to new store
                ContentValues values = new ContentValues();
                values.put(Column.PUBLICATION_CODE.toString(), code);
                values.put(Column.KEY.toString(), item.key);
                values.put(Column.VALUE.toString(), value);
                values.put(Column.NEEDS_SYNC.toString(), item.sync ? 1 : 0);
                values.putNull(Column.UPDATED.toString());
                // CONFLICT_IGNORE keeps a row already saved for this key rather than overwriting
                // it.
                db.insertWithOnConflict("stored_texts", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }

            // Remove from preferences
            e.remove(prefKey);
        }
        // commit writes synchronously, so the entries are gone from preferences before the
        // publication is marked stored.
        e.commit();

        ModuleRepository.markStored(db, code, true);
    }

    public static void deletePublication(SQLiteDatabase db, String code) {
        String where = String.format("%s = ?", Column.PUBLICATION_CODE.toString());
        String[] arguments = {code};
        db.delete("stored_texts", where, arguments);
    }
}
