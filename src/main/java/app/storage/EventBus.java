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
 * The performance table: the user's quiz scores, one per quiz of a publication. Rows that wait to
 * be sent have needs_sync 1; rows from the server are the performance it holds.
 */
public class EventBus {

    /**
     * One quiz's score as read from the table; the timestamp is in seconds.
     */
    public static class QuizScore {
        public final long id;
        public final String quizId;
        public final int score;
        public final int maxScore;
        public final int timestamp;
        public final int attempts;

        public QuizScore(long id, String quizId, int score, int maxScore, int timestamp, int attempts) {
            this.id = id;
            this.quizId = quizId;
            this.score = score;
            this.maxScore = maxScore;
            this.timestamp = timestamp;
            this.attempts = attempts;
        }
    }

    public static EventBus instance;

    public static TrackingDatabase store;

    public static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public static TrackingDatabase getStore() {
        if (store == null) {
            store = new TrackingDatabase();
        }
        return store;
    }

    /**
     * Gives each chapter's quiz (the chapter id) a random score out of 10, to be sent.
     */
    public void post(PerformanceRequest request) {
        Random random = new Random();
        int now = (int) (System.currentTimeMillis() / 1000L);
        for (PageInfo chapter : request.publication.chapters) {
            ContentValues values = new ContentValues();
            values.put("publication_code", request.publication.code);
            values.put("quiz_id", chapter.id);
            values.put("score", random.nextInt(11));
            values.put("max_score", 10);
            values.put("timestamp", now);
            values.put("attempts", 1 + random.nextInt(3));
            values.put("needs_sync", 1);
            getStore().insertWithConflict("performance", values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * The scores waiting to be sent.
     */
    public static List<QuizScore> pendingPerformance(Publication publication) {
        List<QuizScore> scores = new ArrayList<>();
        Cursor cursor = getStore().rawQuery("SELECT _id, quiz_id, score, max_score, timestamp, attempts FROM performance"
                + " WHERE publication_code = ? AND needs_sync = 1", new String[]{publication.code});
        try {
            while (cursor.moveToNext()) {
                scores.add(new QuizScore(cursor.getLong(0), cursor.getString(1), cursor.getInt(2),
                        cursor.getInt(3), cursor.getInt(4), cursor.getInt(5)));
            }
        } finally {
            cursor.close();
        }
        return scores;
    }

    /**
     * Leaves no score of the publication waiting to be sent.
     */
    public static void clearPerformance(Publication publication) {
        ContentValues values = new ContentValues();
        values.put("needs_sync", 0);
        getStore().update("performance", values, "publication_code = ? AND needs_sync = 1", new String[]{publication.code});
    }
}
