/*
 * Opens info.db at schema version 1. The first time the file is created, it builds the
 * publications table and the five tracking tables in one onCreate call, and StoredTexts adds its
 * own table. The helper keeps the context it was built with, so that DataCleaner.getHelper can
 * tell whether this helper belongs to the running application.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.content.Publication;

/**
 * The one open helper of info.db: creates the publications table and every tracking table.
 * {@link DataCleaner#helper} is its handle.
 */
public class InfoDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Compared by identity with the current application in DataCleaner.getHelper, which builds a
     * new helper when they differ.
     */
    public final Context context;

    public InfoDatabaseHelper(Context context) {
        super(context, "info.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These column names must match ModuleRepository.PublicationColumn, because rows are read
        // and written by those names.
        db.execSQL("CREATE TABLE publications (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT NOT NULL UNIQUE,"
                + " title TEXT, subtitle TEXT, details TEXT, installed_version INTEGER, available_version INTEGER,"
                + " download_id INTEGER, download_state INTEGER, progress INTEGER, total_bytes INTEGER,"
                + " offer_text TEXT, sku TEXT, status INTEGER, long_description TEXT, progress_sync_num INTEGER,"
                + " performance_sync_num INTEGER, self_evaluation_sync_num INTEGER, sort_title TEXT,"
                + " text_sync_num INTEGER, has_text_sync INTEGER, note_sync_num INTEGER, locked_message TEXT,"
                + " downloaded_bytes INTEGER, extracted_parts INTEGER, part_count INTEGER)");
        // created defaults to the current Unix time in seconds. updated and server_id stay NULL
        // until set, and NoteSyncResult treats a NULL updated as 0.
        db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT, page_id TEXT,"
                + " note TEXT, created INTEGER DEFAULT (strftime('%s','now')), updated INTEGER NULL,"
                + " needs_sync INTEGER NOT NULL DEFAULT 0, server_id INTEGER NULL)");
        db.execSQL("CREATE TABLE pagemarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT, page_id TEXT,"
                + " mark INTEGER, created INTEGER DEFAULT (strftime('%s','now')))");
        db.execSQL("CREATE TABLE self_evaluations (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL,"
                + " chapter_id TEXT NOT NULL, statement_number INTEGER, rating INTEGER, timestamp INTEGER,"
                + " needs_sync INTEGER NOT NULL DEFAULT 0, UNIQUE(publication_code, chapter_id, statement_number))");
        db.execSQL("CREATE TABLE progress (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL,"
                + " task_id TEXT NOT NULL, completed INTEGER, needs_sync INTEGER NOT NULL DEFAULT 0,"
                + " UNIQUE(publication_code, task_id))");
        // The UNIQUE pair lets EventBus.post insert with CONFLICT_REPLACE, so a quiz's new score
        // replaces its old row instead of adding a second one.
        db.execSQL("CREATE TABLE performance (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL,"
                + " quiz_id TEXT NOT NULL, score INTEGER, max_score INTEGER, timestamp INTEGER, attempts INTEGER,"
                + " needs_sync INTEGER NOT NULL DEFAULT 0, UNIQUE(publication_code, quiz_id))");
        StoredTexts.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Moves a loaded publication's texts out of the reader preferences into the stored texts,
     * once per publication.
     */
    public void migrateTexts(Publication publication) {
        // getWritableDatabase opens the file and runs onCreate first if info.db does not exist
        // yet.
        StoredTexts.migratePreferences(getWritableDatabase(), publication);
    }
}
