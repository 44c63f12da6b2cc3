/*
 * Turns the server's performance reply into database writes. TrackingDatabase.post calls apply
 * inside one transaction, which stores the sync number, clears needs_sync on each score this
 * device sent, and then merges each server score by publication code and quiz id. A failure in any
 * step rolls back all three.
 */
package app.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.content.Publication;

/**
 * The server's answer about performance: its sync number and the scores it holds
 * ({"quiz_id", "score", "max_score", "timestamp", "attempts"}). Applied, it stores the number on
 * the publication's row, marks the sent scores synced and merges the server's scores.
 */
public class PerformanceSyncResult implements TrackingDatabase.Result {
    public final List<EventBus.QuizScore> sent;
    public final Publication publication;
    public final JSONArray serverData;
    public final int syncNum;

    public PerformanceSyncResult(List<EventBus.QuizScore> sent, Publication publication, JSONArray serverData, int syncNum) {
        this.sent = sent;
        this.publication = publication;
        this.serverData = serverData;
        this.syncNum = syncNum;
    }

    @Override
    public void apply(SQLiteDatabase db) {
        String code = publication.code;
        // The number is written in the same transaction as the rows, so it advances only when the
        // scores it covers are stored too.
        ModuleRepository.storeSyncNum(db, code, ModuleRepository.PublicationColumn.PERFORMANCE_SYNC_NUM, syncNum);
        if (sent != null) {
            for (EventBus.QuizScore score : sent) {
                // This runs before the merge so that these rows count as synced and can take the
                // server's values; a row still at needs_sync 1 keeps its own values.
                TrackingDatabase.markSynced(db, "performance", score.id);
            }
        }
        if (serverData != null) {
            for (int i = 0; i < serverData.length(); i++) {
                JSONObject row = serverData.optJSONObject(i);
                String quizId = row.optString("quiz_id");
                ContentValues values = new ContentValues();
                values.put("publication_code", code);
                values.put("quiz_id", quizId);
                // optInt gives 0 for a missing or non-numeric field, so a row without max_score
                // stores 0.
                values.put("score", row.optInt("score"));
                values.put("max_score", row.optInt("max_score"));
                values.put("timestamp", row.optInt("timestamp"));
                values.put("attempts", row.optInt("attempts"));
                TrackingDatabase.merge(db, "performance", values, "publication_code = ? AND quiz_id = ?", new String[]{code, quizId});
            }
        }
    }
}
