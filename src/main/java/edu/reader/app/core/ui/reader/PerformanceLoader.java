/*
 * Gathers a publication's reader data from two sources and hands each kind to one listener. The
 * constructor starts three cursor loaders on the listener's activity. Their callbacks turn rows
 * into notes, pagemarks and per-chapter completion percentages, and may run more than once. When
 * an auth token exists, the constructor also runs one background request, whose JSON reply is
 * reduced to each chapter's newest quiz score. The listener must be a FragmentActivity, and the
 * publication is read by both paths but changed by neither.
 */
package edu.reader.app.core.ui.reader;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import app.content.PageInfo;
import app.content.Publication;
import app.reader.util.MobapiClient;
import app.reader.util.ReaderUtils;
import app.storage.Note;
import app.storage.PagemarkRecord;
import edu.reader.app.core.model.NotesData;
import edu.reader.app.core.model.PagemarksData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Loads the publication's notes, pagemarks and progress from info.db, on the activity's loaders
 * and again whenever the database changes, and the performance that the server holds, once, for
 * the reader's chapter contents and global lists.
 */
public class PerformanceLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    /** Receives each kind of data as it loads. */
    public interface PerformanceListener {
        void onNotesLoaded(NotesData data);
        void onPagemarksLoaded(PagemarksData pagemarks);
        /** One percentage per chapter, in chapter order: its pages whose task is completed. */
        void onProgressLoaded(List<Integer> progress);
        void onPerformanceLoaded(List<Performance> performances);
    }

    /** A chapter's latest quiz score (its quiz's id is the chapter's id); 0 of 0 without one. */
    public static class Performance {
        public final PageInfo chapter;
        public int score;
        public int maxScore;

        public Performance(PageInfo chapter) {
            this.chapter = chapter;
        }
    }

    /**
     * The three ids run from 0 upwards, so the constructor can start them in one loop.
     * LOADER_PROGRESS is also the default branch of onCreateLoader, so any id added after it needs
     * its own case there.
     */
    private static final int LOADER_NOTES = 0;
    private static final int LOADER_PAGEMARKS = 1;
    private static final int LOADER_PROGRESS = 2;

    public final PerformanceListener listener;
    public final Publication publication;

    /**
     * The listener is the activity whose loaders are used. The performance is asked of the
     * server only when the user is signed in.
     */
    public PerformanceLoader(PerformanceListener listener, Publication publication, MobapiClient client) {
        this.listener = listener;
        this.publication = publication;
        // The cast throws ClassCastException unless the listener is a FragmentActivity, and the
        // loaders belong to that activity's loader manager.
        LoaderManager loaderManager = LoaderManager.getInstance((FragmentActivity) listener);
        // initLoader is called with ids 0, 1 and 2. Because it is initLoader and not
        // restartLoader, a loader that already exists under the same id is reused rather than
        // created again.
        for (int id = LOADER_NOTES; id <= LOADER_PROGRESS; id++) {
            loaderManager.initLoader(id, null, this);
        }
        // Without a token, onPerformanceLoaded is never called, so views that wait for performance
        // keep a null list.
        String token = ReaderUtils.getAuthToken(BearApplication.instance);
        if (token != null) {
            // The task runs on the executor that ReaderUtils supplies.
            new PerformanceTask(client, token).executeOnExecutor(ReaderUtils.getExecutor());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The one selection argument binds publication.code to each query's placeholder, so each
        // loader sees only this publication's rows.
        String[] code = {publication.code};
        switch (id) {
            case LOADER_NOTES:
                // Rows whose note column is null are filtered out by the query and never become
                // notes.
                return ReaderUtils.notesStore().query(ReaderUtils.getNotesSelectQuery()
                        + " WHERE publication_code = ? AND note IS NOT NULL", code);
            case LOADER_PAGEMARKS:
                return ReaderUtils.queryPagemarks("publication_code = ?", code);
            default:
                // Any id other than 0 and 1 lands here. Only task ids of completed tasks are
                // returned, and onLoadFinished matches them against page ids.
                return ReaderUtils.notesStore().query(
                        "SELECT task_id FROM progress WHERE publication_code = ? AND completed = 1", code);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The cursor may be handed over again after an earlier read, so it is rewound to before
        // the first row before the moveToNext loop.
        cursor.moveToPosition(-1);
        switch (loader.getId()) {
            case LOADER_NOTES: {
                List<Note> notes = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // readNote may give null for a row; such rows are skipped, so the list can be
                    // shorter than the cursor.
                    Note note = ReaderUtils.readNote(publication, cursor);
                    if (note != null) {
                        notes.add(note);
                    }
                }
                listener.onNotesLoaded(new NotesData(notes));
                break;
            }
            case LOADER_PAGEMARKS: {
                List<PagemarkRecord> pagemarks = new ArrayList<>();
                while (cursor.moveToNext()) {
                    PagemarkRecord pagemark = ReaderUtils.readPagemark(publication, cursor);
                    if (pagemark != null) {
                        pagemarks.add(pagemark);
                    }
                }
                listener.onPagemarksLoaded(new PagemarksData(pagemarks));
                break;
            }
            case LOADER_PROGRESS: {
                List<String> done = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // Column 0 is task_id, the only column the progress query selects.
                    done.add(cursor.getString(0));
                }
                List<Integer> progress = new ArrayList<>();
                // Percentages follow the order of publication.chapters, so index i belongs to
                // chapter i; ChapterContentsView looks its value up by that index.
                for (PageInfo chapter : publication.chapters) {
                    int pages = 0;
                    int completed = 0;
                    for (PageInfo.Section section : chapter.sections) {
                        for (PageInfo.Page page : section.pages) {
                            pages++;
                            if (done.contains(page.id)) {
                                completed++;
                            }
                        }
                    }
                    // Integer division truncates: 2 of 3 pages done gives 2 * 100 / 3 = 66. A
                    // chapter with no pages reports 0 instead of dividing by zero.
                    progress.add(pages == 0 ? 0 : completed * 100 / pages);
                }
                listener.onProgressLoaded(progress);
                break;
            }
        }
    }

    /**
     * Nothing to release: onLoadFinished reads each cursor through once and keeps no reference to
     * it itself.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Asks the server for every quiz score it holds for the publication, and hands on each
     * chapter's latest; a failed request hands on nothing.
     */
    class PerformanceTask extends AsyncTask<Void, Void, JSONArray> {
        final MobapiClient client;
        final String token;

        PerformanceTask(MobapiClient client, String token) {
            this.client = client;
            this.token = token;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            // The request carries two name/value pairs: the token and the publication code.
            List<Pair<String, String>> items = new ArrayList<>();
            items.add(new Pair<>("token", token));
            items.add(new Pair<>("publication_code", publication.code));
            try {
                // The reply body must be a JSON object with a "performance" array. A missing
                // member throws JSONException, which is handled like a network failure.
                return new JSONObject(client.post("performance", items).body).getJSONArray("performance");
            } catch (IOException | JSONException e) {
                // Null makes onPostExecute return at once, so the listener gets no call at all.
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONArray scores) {
            if (scores == null) {
                return;
            }
            List<Performance> performances = new ArrayList<>();
            // Every chapter gets one Performance, matched or not, so the list has the same length
            // and order as publication.chapters.
            for (PageInfo chapter : publication.chapters) {
                Performance performance = new Performance(chapter);
                // Starting below zero lets a score with timestamp 0, or with no timestamp (optLong
                // then gives 0), still be taken.
                long latest = -1;
                for (int i = 0; i < scores.length(); i++) {
                    JSONObject score = scores.optJSONObject(i);
                    // The test is >=, so when two scores share a timestamp the later one in the
                    // array wins. For chapter c1 entries with timestamps 9 and 5, in either order,
                    // the score from 9 is kept.
                    if (chapter.id.equals(score.optString("quiz_id")) && score.optLong("timestamp") >= latest) {
                        latest = score.optLong("timestamp");
                        performance.score = score.optInt("score");
                        performance.maxScore = score.optInt("max_score");
                    }
                }
                performances.add(performance);
            }
            // onPostExecute runs on the main thread, so the listener can update views directly.
            listener.onPerformanceLoaded(performances);
        }
    }
}
