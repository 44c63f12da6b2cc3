/*
 * Applies the server's self-evaluation reply in the transaction that TrackingDatabase.post opens.
 * It stores the publication's sync number, clears needs_sync on each sent rating by row id, and
 * merges every server rating keyed by publication code, chapter id and statement number. Because
 * the steps share one transaction, a failure in any of them leaves both the table and the sync
 * number unchanged.
 */
package app.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.content.Publication;

/**
 * The server's answer about self-evaluations: its sync number and the ratings it holds
 * ({"chapter_id", "statement_number", "rating", "timestamp"}). Applied, it stores the number on
 * the publication's row, marks the sent ratings synced and merges the server's ratings.
 */
public class SelfEvaluationSyncResult implements TrackingDatabase.Result {
    public final List<SelfEvaluations.SelfEvaluationRecord> sent;
    public final Publication publication;
    public final JSONArray serverData;
    public final int syncNum;

    public SelfEvaluationSyncResult(List<SelfEvaluations.SelfEvaluationRecord> sent, Publication publication, JSONArray serverData, int syncNum) {
        this.sent = sent;
        this.publication = publication;
        this.serverData = serverData;
        this.syncNum = syncNum;
    }

    @Override
    public void apply(SQLiteDatabase db) {
        String code = publication.code;
        ModuleRepository.storeSyncNum(db, code, ModuleRepository.PublicationColumn.SELF_EVALUATION_SYNC_NUM, syncNum);
        if (sent != null) {
            for (SelfEvaluations.SelfEvaluationRecord record : sent) {
                // This must come before the merge, because merge only updates rows already at
                // needs_sync 0, so a sent rating left pending would ignore the server's copy.
                TrackingDatabase.markSynced(db, "self_evaluations", record.id);
            }
        }
        if (serverData != null) {
            for (int i = 0; i < serverData.length(); i++) {
                JSONObject row = serverData.optJSONObject(i);
                String chapterId = row.optString("chapter_id");
                int statementNumber = row.optInt("statement_number");
                ContentValues values = new ContentValues();
                values.put("publication_code", code);
                values.put("chapter_id", chapterId);
                values.put("statement_number", statementNumber);
                values.put("rating", row.optInt("rating"));
                values.put("timestamp", row.optInt("timestamp"));
                // The key has three parts, and selection arguments are strings, so statement 3 of
                // chapter "c1" matches with {code, "c1", "3"}.
                TrackingDatabase.merge(db, "self_evaluations", values,
                        "publication_code = ? AND chapter_id = ? AND statement_number = ?",
                        new String[]{code, chapterId, String.valueOf(statementNumber)});
            }
        }
    }
}
