package app.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.content.Publication;

/**
 * The server's answer about notes: its note sync number, the server ids of the sent notes in the
 * order they were sent ("note_ids"), and the notes it holds ({"server_id", "page_id", "content",
 * "timestamp"}, content null for a deleted note). Applied, it stores the number on the
 * publication's row, gives the sent notes their server ids and marks them synced unless edited
 * since, and merges the server's notes by server id.
 */
public class NoteSyncResult implements TrackingDatabase.Result {
    public final List<Note> sent;
    public final JSONArray serverIds;
    public final JSONArray serverData;
    public final Publication publication;
    public final int syncNum;

    public NoteSyncResult(List<Note> sent, JSONArray serverIds, JSONArray serverData, Publication publication, int syncNum) {
        this.sent = sent;
        this.serverIds = serverIds;
        this.serverData = serverData;
        this.publication = publication;
        this.syncNum = syncNum;
    }

    @Override
    public void apply(SQLiteDatabase db) {
        String code = publication.code;
        ModuleRepository.storeSyncNum(db, code, ModuleRepository.PublicationColumn.NOTE_SYNC_NUM, syncNum);
        if (sent != null) {
            for (int i = 0; i < sent.size(); i++) {
                Note note = sent.get(i);
                Object serverId = serverIds == null || serverIds.isNull(i) ? null : serverIds.optInt(i);
                db.execSQL("UPDATE notes SET server_id = IFNULL(?, server_id) WHERE _id = ?", new Object[]{serverId, note.id});
                db.execSQL("UPDATE notes SET needs_sync = 0 WHERE _id = ? AND IFNULL(updated, 0) = ?", new Object[]{note.id, note.updated});
            }
        }
        if (serverData != null) {
            for (int i = 0; i < serverData.length(); i++) {
                JSONObject row = serverData.optJSONObject(i);
                int serverId = row.optInt("server_id");
                ContentValues values = new ContentValues();
                values.put(NoteColumn.PUBLICATION_CODE.columnName, code);
                values.put(NoteColumn.SERVER_ID.columnName, serverId);
                values.put(NoteColumn.PAGE_ID.columnName, row.optString("page_id"));
                values.put(NoteColumn.NOTE.columnName, row.isNull("content") ? null : row.optString("content"));
                values.put(NoteColumn.CREATED.columnName, row.optInt("timestamp"));
                TrackingDatabase.merge(db, "notes", values, "publication_code = ? AND server_id = ?", new String[]{code, String.valueOf(serverId)});
            }
        }
    }
}
