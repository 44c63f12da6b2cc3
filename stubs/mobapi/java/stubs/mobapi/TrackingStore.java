/*
 * Stand-in for the app's "mobapi" server, which cannot be had here: a small working replacement
 * that tests and the start command run on 127.0.0.1 (see README.md, Stand-ins).
 */
package stubs.mobapi;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the "mobapi" server stand-in: keeps the tracking data that the app submits
 * ({@code submit-tracking-data-2}) per user and publication, in memory.
 *
 * <p>Each kind (progress, self_evaluation, performance, synced_texts, notes) has a sync number
 * that goes up by one with each submission that brings rows of that kind, and each stored row
 * carries the number it was stored under. The answer gives every kind's current number as
 * "&lt;kind&gt;_sync_num" (texts: "text_sync_num", notes: "note_sync_num") and, as "&lt;kind&gt;",
 * the rows stored after the number that the client sent, leaving out the rows of this very
 * submission. A row replaces the stored row with the same key: progress by task_id,
 * self-evaluations by chapter_id and statement_number, performance by quiz_id and timestamp,
 * texts by key, notes by server_id (a note sent without one gets a new id; "note_ids" lists the
 * ids of the notes sent, in order; a note with null content stays as a deletion).
 * Texts are answered only when the client sends "text_sync_num".
 */
public class TrackingStore {

    static final String[][] KINDS = {
            {"progress", "progress_sync_num"},
            {"self_evaluation", "self_evaluation_sync_num"},
            {"performance", "performance_sync_num"},
            {"synced_texts", "text_sync_num"},
            {"notes", "note_sync_num"},
    };

    /** "user/code/kind" to the kind's rows by key, each row with its "sync_num". */
    final Map<String, Map<String, JSONObject>> rows = new HashMap<>();
    final Map<String, Integer> syncNums = new HashMap<>();
    int nextNoteId = 1;

    public synchronized JSONObject submit(String user, String code, Map<String, String> params) throws JSONException {
        JSONObject answer = new JSONObject();
        for (String[] kind : KINDS) {
            String name = kind[0];
            String place = user + "/" + code + "/" + name;
            Map<String, JSONObject> stored = rows.get(place);
            if (stored == null) {
                stored = new LinkedHashMap<>();
                rows.put(place, stored);
            }
            int syncNum = syncNums.containsKey(place) ? syncNums.get(place) : 0;
            JSONArray sent = params.containsKey(name) ? new JSONArray(params.get(name)) : new JSONArray();
            JSONArray noteIds = new JSONArray();
            if (sent.length() > 0) {
                syncNum++;
                syncNums.put(place, syncNum);
            }
            for (int i = 0; i < sent.length(); i++) {
                JSONObject row = sent.getJSONObject(i);
                if (name.equals("notes")) {
                    if (row.isNull("server_id")) {
                        row.put("server_id", nextNoteId++);
                    }
                    noteIds.put(row.getInt("server_id"));
                }
                row.put("sync_num", syncNum);
                stored.put(key(name, row), row);
            }
            if (name.equals("synced_texts") && !params.containsKey(kind[1])) {
                continue;
            }
            int clientNum = params.containsKey(kind[1]) ? Integer.parseInt(params.get(kind[1])) : 0;
            JSONArray newer = new JSONArray();
            for (JSONObject row : stored.values()) {
                int rowNum = row.getInt("sync_num");
                if (rowNum > clientNum && (sent.length() == 0 || rowNum != syncNum)) {
                    newer.put(row);
                }
            }
            answer.put(kind[1], syncNum);
            answer.put(name, newer);
            if (name.equals("notes")) {
                answer.put("note_ids", noteIds);
            }
        }
        return answer;
    }

    /** Every row of one kind that the server holds for the user's publication. */
    public synchronized JSONArray all(String user, String code, String kind) {
        Map<String, JSONObject> stored = rows.get(user + "/" + code + "/" + kind);
        return stored == null ? new JSONArray() : new JSONArray(stored.values());
    }

    static String key(String kind, JSONObject row) throws JSONException {
        switch (kind) {
            case "progress":
                return row.getString("task_id");
            case "self_evaluation":
                return row.getString("chapter_id") + "/" + row.getString("statement_number");
            case "performance":
                return row.getString("quiz_id") + "/" + row.getString("timestamp");
            case "synced_texts":
                return row.getString("key");
            default:
                return row.getString("server_id");
        }
    }
}
