/*
 * Applies the server's progress reply inside the transaction that TrackingDatabase.post opens. It
 * stores the progress sync number, clears needs_sync on each sent row by its _id, and then merges
 * every server row by publication code and task id. When sent or serverData is null, that step is
 * skipped.
 */
package app.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.content.Publication;

/**
 * The server's answer about progress: its progress sync number and the rows it holds
 * ({"task_id": ..., "is_completed": ...}). Applied, it stores the number on the publication's row,
 * marks the sent rows synced and merges the server's rows.
 */
public class ProgressSyncResult implements TrackingDatabase.Result {
    public final List<ProgressFaker.ProgressRecord> sent;
    public final int syncNum;
    public final Publication publication;
    public final JSONArray serverData;

    public ProgressSyncResult(List<ProgressFaker.ProgressRecord> sent, int syncNum, Publication publication, JSONArray serverData) {
        this.sent = sent;
        this.syncNum = syncNum;
        this.publication = publication;
        this.serverData = serverData;
    }

    @Override
    public void apply(SQLiteDatabase db) {
        String code = publication.code;
        ModuleRepository.storeSyncNum(db, code, ModuleRepository.PublicationColumn.PROGRESS_SYNC_NUM, syncNum);
        if (sent != null) {
            for (ProgressFaker.ProgressRecord record : sent) {
                // This runs before the merge so that these rows count as synced and can take the
                // server's values, while unsent local edits keep theirs.
                TrackingDatabase.markSynced(db, "progress", record.id);
            }
        }
        if (serverData != null) {
            for (int i = 0; i < serverData.length(); i++) {
                JSONObject row = serverData.optJSONObject(i);
                String taskId = row.optString("task_id");
                ContentValues values = new ContentValues();
                values.put("publication_code", code);
                values.put("task_id", taskId);
                // The column holds 1 or 0, the same encoding that saveProgress writes and
                // pendingProgress reads back with getInt != 0; a missing is_completed stores 0.
                values.put("completed", row.optBoolean("is_completed") ? 1 : 0);
                TrackingDatabase.merge(db, "progress", values, "publication_code = ? AND task_id = ?", new String[]{code, taskId});
            }
        }
    }
}
