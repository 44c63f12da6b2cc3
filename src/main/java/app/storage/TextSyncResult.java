package app.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's answer about stored texts: its text sync number and the texts it holds
 * ({"key", "value", "timestamp"}, value and timestamp may be null). Applied, it stores the number
 * on the publication's row, marks the sent texts synced and merges the server's texts.
 */
public class TextSyncResult implements TrackingDatabase.Result {
    public final List<StoredTexts.StoredTextRow> sent;
    public final JSONArray serverData;
    public final String publicationCode;
    public final int syncNum;

    public TextSyncResult(List<StoredTexts.StoredTextRow> sent, JSONArray serverData, String publicationCode, int syncNum) {
        this.sent = sent;
        this.serverData = serverData;
        this.publicationCode = publicationCode;
        this.syncNum = syncNum;
    }

    @Override
    public void apply(SQLiteDatabase db) {
        ModuleRepository.storeSyncNum(db, publicationCode, ModuleRepository.PublicationColumn.TEXT_SYNC_NUM, syncNum);
        if (sent != null) {
            for (StoredTexts.StoredTextRow row : sent) {
                TrackingDatabase.markSynced(db, "stored_texts", row.id);
            }
        }
        if (serverData != null) {
            for (int i = 0; i < serverData.length(); i++) {
                JSONObject row = serverData.optJSONObject(i);
                String key = row.optString("key");
                ContentValues values = new ContentValues();
                values.put(StoredTexts.Column.PUBLICATION_CODE.toString(), publicationCode);
                values.put(StoredTexts.Column.KEY.toString(), key);
                values.put(StoredTexts.Column.VALUE.toString(), row.isNull("value") ? null : row.optString("value"));
                values.put(StoredTexts.Column.UPDATED.toString(), row.isNull("timestamp") ? null : row.optInt("timestamp"));
                TrackingDatabase.merge(db, "stored_texts", values, "publication_code = ? AND key = ?", new String[]{publicationCode, key});
            }
        }
    }
}
