/*
 * Static helpers for a reader app: preference access, tracking-data sync with a server, local note
 * and pagemark storage, soft reset of local data, zip extraction and parsing of ASS subtitle
 * files. Tracking sync gathers each kind of pending data into form fields, posts them through
 * MobapiClient, and hands the parsed reply to each data store as a result object. Notes and
 * pagemarks live in two lazily created TrackingDatabase instances, read back column by column in
 * NoteColumn and PagemarkColumn enum order. parseSubtitles reads the event lines and calls
 * parseTimestamp and parseSubtitleText to fill one SubtitleEvent per Dialogue or Comment line.
 * Static state shared across calls is the two stores, the cached device id and the lazily created
 * single-thread executor.
 */
package app.reader.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.content.res.AppCompatResources;

import app.book.AppGraph;
import app.content.ModuleStorage;
import app.content.PageInfo.Page;
import app.content.Publication;
import app.component.AppComponent;
import app.platform.DeviceIdLock;
import app.publication.extract.PublicationRefreshTask;
import app.publication.media.subtitle.SubtitleEvent;
import app.storage.DataCleaner;
import app.storage.EventBus;
import app.storage.ModuleRepository;
import app.storage.Note;
import app.storage.NoteColumn;
import app.storage.NoteSyncResult;
import app.storage.Pagemark;
import app.storage.PagemarkRecord;
import app.storage.PagemarkColumn;
import app.storage.PerformanceSyncResult;
import app.storage.ProgressFaker;
import app.storage.ProgressSyncResult;
import app.storage.SelfEvaluationSyncResult;
import app.storage.SelfEvaluations;
import app.storage.StoredTexts;
import app.storage.TextSyncResult;
import app.storage.TrackingDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.login.LoginActivity;
import uk.nimbl.educatorsolutions.R;

/**
 * Miscellaneous utility functions.
 */
public class ReaderUtils {
    /** Database for storing locally generated notes */
    public static TrackingDatabase notesStore;

    /** Database for storing local store of pagemarks */
    public static TrackingDatabase pagemarkStore;

    /** Cached copy of the current device id */
    public static String deviceId;

    public static Executor syncExecutor;

    /**
     * Created on first use by getExecutor. Because it has a single thread, the global and
     * per-publication sync tasks run one at a time, in the order they were submitted.
     */
    public static Executor singleExecutor;

    /**
     * Returns the SharedPreferences for this app.
     */
    public static SharedPreferences getReaderPrefs(Context context) {
        // The "reader" file holds the auth token, endpoint, grade offset, sync times and app
        // version. softReset and recordSyncTime open the same file by its literal name, so the
        // name must stay the same in all three places.
        return context.getSharedPreferences("reader", Context.MODE_PRIVATE);
    }

    /**
     * Enqueues a publication download with the Android {@link DownloadManager}, with
     * the authorisation and language headers.
     *
     * @param code The publication code to download
     * @param version The version of the publication being downloaded
     * @param title The title shown for the download
     * @param url The URL to download from
     * @param authToken The current user's auth token
     * @param destination The destination to download to
     * @return An ID returned by {@link DownloadManager#enqueue(DownloadManager.Request)}
     */
    public static long enqueueDownload(String code, int version, String title, String url, String authToken, Uri destination) {
        // The download manager and the language string come from the application singleton, so the
        // caller does not need to pass a context.
        BearApplication app = BearApplication.instance;
        DownloadManager downloadManager = (DownloadManager) app.getSystemService(
                Context.DOWNLOAD_SERVICE);
        Uri source = Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(source);
        // The token goes in as a cookie only when one is given; with a null token the request
        // carries no authorisation.
        if (authToken != null) {
            request.addRequestHeader("Cookie", "token=" + authToken);
        }
        // The description joins code and version with an underscore, so code "abc" at version 3
        // gives "abc_3". The download is hidden from the system downloads UI, blocked while
        // roaming, and allowed on mobile or Wi-Fi.
        request
                .addRequestHeader("X-Bear-Interface-Language",
                        app.getString(R.string.interface_language_code))
                .setDescription(code + "_" + version)
                .setTitle(title)
                .setVisibleInDownloadsUi(false)
                .setAllowedOverRoaming(false)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setDestinationUri(destination);
        // The returned id is the DownloadManager's handle for later status queries or cancellation
        // of this request.
        return downloadManager.enqueue(request);
    }

    /**
     * Checks we have a sync account, and if we don't, creates one.
     * Also ensures that the account is set to sync the stubs provider
     * once a day.
     * @param context The application context to use
     * @return True if a sync account is available
     */
    public static boolean ensureSyncAccount(Context context) {
        // An existing account of the configured type is reused (the first one found), so repeated
        // calls never add a second account.
        Account account = findSyncAccount(context);
        if (account == null) {
            String accountName = String.format("%s Background Synchronisation Service", context.getString(R.string.app_name));
            account = new Account(accountName, context.getString(R.string.sync_account_type));
            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            // addAccountExplicitly returns false when the account cannot be added. The account is
            // then set to null, so the method returns false and never touches sync settings.
            if (!accountManager.addAccountExplicitly(account, null, null)) {
                account = null;
            }
        }
        if (account != null) {
            String stubsAuthority = context.getString(R.string.stub_provider_authority);
            // Sync is set to automatic and a periodic sync is added for the stubs authority. The
            // period is in seconds: 86400 is 24 × 60 × 60, one day.
            ContentResolver.setSyncAutomatically(account, stubsAuthority, true);
            ContentResolver.addPeriodicSync(account, stubsAuthority, Bundle.EMPTY, 86400l);
            return true;
        }
        return false;
    }

    /**
     * Records the time of the last tracking data sync.
     *
     * @param fullSync true to also record the time as a full sync
     */
    public static void recordSyncTime(Context context, boolean fullSync) {
        // Both keys get one shared timestamp, so after a full sync the partial and full times are
        // equal.
        long now = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // The partial-sync time is written on every call and the full-sync time only when fullSync
        // is true, so a full sync also counts as a partial one.
        edit.putLong("tracking-part-sync", now);
        if (fullSync) {
            edit.putLong("tracking-full-sync", now);
        }
        edit.apply();
    }

    /**
     * Checks if the user is currently logged in, i.e. whether an authentication token is stored.
     */
    public static boolean isLoggedIn(Context context) {
        // Only checks that a token string is stored; it does not check whether the server still
        // accepts it.
        return getAuthToken(context) != null;
    }

    /**
     * Finds the AppGraph by walking the context wrapper chain through unwrapContext, which throws
     * a RuntimeException when no context in the chain is an AppGraph.
     */
    public static AppGraph getAppGraph(Context context) {
        return unwrapContext(context, AppGraph.class);
    }

    /**
     * The cover for a code is "<code>.png" in the app's external files directory; loadCoverIcon
     * reads this same path, so both must use this method.
     */
    public static File getCoverIconFile(String code) {
        String iconFileName = code + ".png";
        File appDir = BearApplication.instance.getExternalFilesDir(null);
        return new File(appDir, iconFileName);
    }

    /**
     * Returns null when no preferences are available, when no token is stored, or when the
     * "auth-token" key holds a value that is not a string (getString then throws
     * ClassCastException).
     */
    public static String getAuthToken(Context context) {
        SharedPreferences prefs = getReaderPrefs(context);
        if (prefs == null) {
            return null;
        }
        try {
            return prefs.getString("auth-token", null);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * The stored offset is clamped and defaulted by readGradeOffset, so callers always get a value
     * within the configured grade range.
     */
    public static int getGradeOffset(Context context) {
        SharedPreferences prefs = getReaderPrefs(context);
        return readGradeOffset(prefs, context);
    }

    /**
     * An endpoint saved by setMobapiEndpoint takes priority; with none stored, the built-in base
     * URL resource is returned.
     */
    public static String getMobapiEndpoint(Context context) {
        String mobapiBaseUrl = context.getString(R.string.mobapi_base_url);
        SharedPreferences prefs = getReaderPrefs(context);
        return prefs.getString("mobapi-endpoint", mobapiBaseUrl);
    }

    /**
     * softReset calls this right after clearing the preferences, to write the current version
     * resource back.
     */
    public static void setAppVersion(Context context, int version) {
        SharedPreferences prefs = getReaderPrefs(context);
        prefs.edit().putInt("app-version", version).apply();
    }

    public static void setMobapiEndpoint(Context context, String mobapiEndpoint) {
        SharedPreferences prefs = getReaderPrefs(context);
        prefs.edit().putString("mobapi-endpoint", mobapiEndpoint).apply();
    }

    /**
     * Refreshes the authentication state and checks if a user is currently logged in.
     *
     * @param context the current context
     * @return true if the user is currently logged in
     */
    public static boolean refreshLogin(Context context) {
        // The component is refreshed before the token is checked, so the result reflects any
        // change the refresh makes to the stored token.
        AppComponent component = AppComponent.Holder.get(context);
        component.refresh();
        return isLoggedIn(context);
    }

    public static void ensureLoggedIn(Activity context) {
        // When no login is found, openLogin starts the login screen and finishes the calling
        // activity.
        if (!refreshLogin(context)) {
            openLogin(context);
        }
    }

    public static void openLogin(Activity context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // The calling package name travels with the intent as the "packageName" extra.
        intent.putExtra("packageName", context.getPackageName());
        context.startActivity(intent);
        // Finishing the caller removes it from the back stack, so pressing back from the login
        // screen does not return to it.
        context.finish();
    }

    public static void setNeedsSoftResetCleanup(Context context, boolean needsCleanup) {
        SharedPreferences prefs = getReaderPrefs(context);
        prefs.edit().putBoolean("needs-soft-reset-cleanup", needsCleanup).apply();
    }

    public static void softReset(Context applicationContext, boolean moveModules) {
        // The shared database helper is closed and dropped before info.db is deleted, so no open
        // handle is left on the removed file.
        if (DataCleaner.helper != null) {
            DataCleaner.helper.close();
            DataCleaner.helper = null;
        }
        applicationContext.deleteDatabase("info.db");
        // commit is synchronous: the clear reaches disk before the method continues, and
        // setAppVersion then writes app-version back into the emptied file.
        SharedPreferences.Editor prefs = applicationContext.getSharedPreferences("reader", Context.MODE_PRIVATE).edit();
        prefs.clear();
        // Synchronous
        prefs.commit();

        setAppVersion(applicationContext, applicationContext.getResources().getInteger(R.integer.app_version));

        // Per-publication preference files are found by scanning the shared_prefs directory for
        // names of the form pub.*.xml. The 4-character ".xml" suffix is stripped to get the
        // preference name, so "pub.abc.xml" becomes "pub.abc".
        File sharedPrefsDir = new File(applicationContext.getApplicationInfo().dataDir, "shared_prefs");
        if (sharedPrefsDir.isDirectory()) {
            for (String sharedPrefsFile : sharedPrefsDir.list()) {
                if (sharedPrefsFile.startsWith("pub.") && sharedPrefsFile.endsWith(".xml")) {
                    String name = sharedPrefsFile.substring(0, sharedPrefsFile.length() - 4);
                    applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply();
                }
            }
        }

        // In-memory publication data is cleared first, then the WebView cache; passing true also
        // deletes the cache files on disk.
        Publication.clearAll();
        WebView webView = new WebView(applicationContext);
        webView.clearCache(true);
        // When external storage is not mounted, only a toast is shown and the external files stay
        // in place. Otherwise the modules are moved by ModuleStorage or the whole directory is
        // emptied.
        if (!isExternalStorageMounted()) {
            Toast.makeText(applicationContext, "Can't write to external storage", Toast.LENGTH_LONG).show();
        } else {
            if (moveModules) {
                ModuleStorage.moveModules(applicationContext, applicationContext.getExternalFilesDir(null));
            } else {
                clearDirectory(applicationContext.getExternalFilesDir(null));
            }
        }

        // The sync account added by ensureSyncAccount is removed. API 22 and later use
        // removeAccountExplicitly; older versions fall back to removeAccount with no callback.
        Account account = findSyncAccount(applicationContext);
        if (account != null) {
            AccountManager accountManager = (AccountManager) applicationContext.getSystemService(Context.ACCOUNT_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccountExplicitly(account);
            } else {
                accountManager.removeAccount(account, null, null);
            }
        }
    }

    /**
     * Try to copy the sqlite database for this application to the external storage directory
     * so it can be extracted for analysis during testing.
     */
    public static String exportDatabase(Context applicationContext) {
        // Copies info.db in 8 KB chunks into a public external directory, creating it if needed.
        // The method returns the copy's path, or null after any IOException; try-with-resources
        // closes both streams either way.
        File currentDB = applicationContext.getDatabasePath("info.db");
        File destDir = Environment.getExternalStoragePublicDirectory("bear-devel");
        destDir.mkdirs();
        try (InputStream src = new FileInputStream(currentDB);
             OutputStream dest = new FileOutputStream(destDir + "/info.db")) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = src.read(buffer)) != -1) {
                dest.write(buffer, 0, n);
            }
            dest.flush();
            return destDir + "/info.db";
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns without doing anything when no token is stored. Otherwise the global sync task runs
     * on the shared single-thread executor, behind any sync already queued there.
     */
    public static void startGlobalSync(boolean fullSync) {
        BearApplication app = BearApplication.instance;
        if (!isLoggedIn(app)) {
            return;
        }
        String authToken = ReaderUtils.getAuthToken(app);
        new GlobalSyncTask(fullSync, authToken, null).executeOnExecutor(getExecutor());
    }

    /**
     * Produces one line of the form "android: <release>; model: <model>; brand: <brand>; product:
     * <product>; cpu_abi: <abi>".
     */
    public static String getDeviceInfo() {
        return new StringBuilder().append("android: ").append(Build.VERSION.RELEASE).append(
                "; model: ").append(Build.MODEL
                ).append("; brand: ").append(Build.BRAND
                ).append("; product: ").append(Build.PRODUCT
                ).append("; cpu_abi: ").append(Build.CPU_ABI).toString();
    }

    /**
     * Creates and starts a {@link PublicationSyncTask} for the given publication if the user appears to be logged in.
     *
     * @param publication The publication to sync tracking data for
     * @param fullSync true for a full set of data, false for a partial set
     * @return A {@link PublicationSyncTask}, or null if the publication code is "error" or the user is not logged in
     */
    public static PublicationSyncTask startPublicationSync(Publication publication, boolean fullSync) {
        // A publication whose code is "error" is never synced, and null is returned before the
        // login check.
        if (publication.code.equals("error")) {
            return null;
        }
        BearApplication app = BearApplication.instance;
        if (!isLoggedIn(app)) {
            return null;
        }
        String authToken = ReaderUtils.getAuthToken(app);
        PublicationSyncTask task = new PublicationSyncTask(publication, fullSync
                , authToken, null);
        // The task is queued on the same single-thread executor as the global sync, so two syncs
        // never run at once.
        task.executeOnExecutor(getExecutor());
        return task;
    }

    public static boolean syncTrackingData(Publication publication, boolean allowEmptySubmission, String authToken) {
        // Without a repository record there are no sync numbers to send, so nothing is posted and
        // false is returned.
        ModuleRepository.Publication publicationRecord = ModuleRepository.find(publication.code);
        if (publicationRecord == null) {
            return false;
        }
        // Each Pair becomes one form field. The token and publication code come first, then the
        // stored sync number for each kind of data.
        List<Pair<String, String>> postBodyItems = new ArrayList<>();
        postBodyItems.add(new Pair<>("token", authToken));
        postBodyItems.add(new Pair<>("publication_code", publication.code));

        long now = System.currentTimeMillis();
        // The current time is sent in whole seconds: 12345678 ms becomes "12345".
        postBodyItems.add(new Pair<>("current_time", String.valueOf(now / 1000l)));
        postBodyItems.add(new Pair<>("progress_sync_num", String.valueOf(publicationRecord.progressSyncNum)));
        postBodyItems.add(new Pair<>("performance_sync_num", String.valueOf(publicationRecord.performanceSyncNum)));
        postBodyItems.add(new Pair<>("self_evaluation_sync_num", String.valueOf(publicationRecord.selfEvaluationSyncNum)));
        // The text sync number is sent only for publications with text sync. The same flag later
        // decides whether unsynced texts are read and whether the reply's text data is used.
        if (publicationRecord.hasTextSync) {
            postBodyItems.add(new Pair<>("text_sync_num", String.valueOf(publicationRecord.textSyncNum)));
        }
        postBodyItems.add(new Pair<>("note_sync_num", String.valueOf(publicationRecord.noteSyncNum)));

        // Becomes true once any pending list has been added to the request. It decides, together
        // with allowEmptySubmission, whether anything is posted at all.
        boolean didAddNonEmpty = false;
        List<ProgressFaker.ProgressRecord> progressData = ProgressFaker.pendingProgress(publication);
        if (!progressData.isEmpty()) {
            try {
                postBodyItems.add(new Pair<>("progress", progressToJson(progressData)));
                didAddNonEmpty = true;
            } catch (JSONException e) {
                // If a list cannot be serialised, its field is left out and the list is set to
                // null. The result posted after the reply then carries null instead of records
                // that were never sent.
                progressData = null;
            }
        }

        List<SelfEvaluations.SelfEvaluationRecord> selfEvaluationData = SelfEvaluations.pendingSelfEvaluations(publication);
        if (!selfEvaluationData.isEmpty()) {
            try {
                postBodyItems.add(new Pair<>("self_evaluation", selfEvaluationToJson(selfEvaluationData)));
                didAddNonEmpty = true;
            } catch (JSONException e) {
                selfEvaluationData = null;
            }
        }

        List<EventBus.QuizScore> performanceData = EventBus.pendingPerformance(publication);
        if (!performanceData.isEmpty()) {
            try {
                postBodyItems.add(new Pair<>("performance", quizScoresToJson(performanceData)));
                didAddNonEmpty = true;
            } catch (JSONException e) {
                performanceData = null;
            }
        }

        // Stays null for publications without text sync, and TextSyncResult is only built when
        // text sync is on.
        List<StoredTexts.StoredTextRow> textSyncData = null;
        if (publicationRecord.hasTextSync) {
            textSyncData = StoredTexts.getUnsynced(publication.code);
            if (!textSyncData.isEmpty()) {
                try {
                    postBodyItems.add(new Pair<>("synced_texts", textsToJson(textSyncData)));
                    didAddNonEmpty = true;
                } catch (JSONException e) {
                    textSyncData = null;
                }
            }
        }

        // Selects the notes of this publication whose needs_sync flag is 1. The code is bound
        // through the "?" parameter rather than joined into the SQL.
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(NoteColumn.PUBLICATION_CODE).append(" = ? AND ").append(NoteColumn.NEEDS_SYNC).append(" = 1;");
        StringBuilder notesSelectQuery = new StringBuilder().append(getNotesSelectQuery());
        notesSelectQuery.append(" WHERE ").append(whereClause).append(";");

        String publicationCode = publication.code;
        List<Note> noteData = new ArrayList<>();

        Cursor cursor = notesStore().rawQuery(notesSelectQuery.toString(), new String[]{publicationCode});
        // readNote returns null for rows it cannot rebuild, for example when the page no longer
        // exists, and those rows are left out of the upload.
        while (cursor.moveToNext()) {
            Note nextNote = readNote(publication, cursor);
            if (nextNote != null) {
                noteData.add(nextNote);
            }
        }
        // The cursor is closed before the network call, so the database cursor is not held open
        // while the request runs.
        cursor.close();
        if (!noteData.isEmpty()) {
            try {
                postBodyItems.add(new Pair<>("notes", notesToJson(noteData)));
                didAddNonEmpty = true;
            } catch (JSONException e) {
                noteData = null;
            }
        }

        // With nothing pending and empty submissions not allowed, no request is made and the call
        // still counts as success.
        if (!didAddNonEmpty && !allowEmptySubmission) {
            return true;
        }

        MobapiClient.MobapiResponse response;
        try {
            // A network failure returns false before either clear call below, so pending progress
            // and performance stay queued for the next attempt.
            response = MobapiClient.post("submit-tracking-data-2", postBodyItems);
        } catch (IOException e) {
            return false;
        }
        // A reply that is not JSON is treated as failure whatever its status text.
        if (!"application/json".equals(response.contentType)) {
            if (response.status.startsWith("ERROR")) {
                return false;
            }
            return false;
        }

        try {
            // A body that is not a JSON object fails at this parse, before any result is posted,
            // and returns false. After this, each missing sync number reads as -1 and each missing
            // array as null.
            JSONObject responseData = new JSONObject(response.body);

            int serverProgressSyncNum = responseData.optInt("progress_sync_num", -1);
            JSONArray serverProgressData = responseData.optJSONArray("progress");
            // Progress and performance are the only pending lists cleared here, each right after
            // its result is posted. Self evaluations, texts and notes are handed to their stores
            // in the posted results.
            ProgressFaker.getStore().post(new ProgressSyncResult(progressData, serverProgressSyncNum, publication, serverProgressData));
            ProgressFaker.clearProgress(publication);

            int serverSelfEvaluationSyncNum = responseData.optInt("self_evaluation_sync_num", -1);
            JSONArray serverSelfEvaluationData = responseData.optJSONArray("self_evaluation");
            SelfEvaluations.getStore().post(new SelfEvaluationSyncResult(selfEvaluationData, publication, serverSelfEvaluationData, serverSelfEvaluationSyncNum));

            int serverPerformanceSyncNum = responseData.optInt("performance_sync_num", -1);
            JSONArray serverPerformanceData = responseData.optJSONArray("performance");
            EventBus.getStore().post(new PerformanceSyncResult(performanceData, publication, serverPerformanceData, serverPerformanceSyncNum));
            EventBus.clearPerformance(publication);

            if (publicationRecord.hasTextSync) {
                int serverTextSyncNum = responseData.optInt("text_sync_num", -1);
                JSONArray serverTextData = responseData.optJSONArray("synced_texts");
                StoredTexts.getHelper().post(new TextSyncResult(textSyncData, serverTextData, publication.code, serverTextSyncNum));
            }

            int serverNoteSyncNum = responseData.optInt("note_sync_num", -1);
            JSONArray serverNoteData = responseData.optJSONArray("notes");
            JSONArray serverNoteIds = responseData.optJSONArray("note_ids");
            // The note result gets the server's id array along with its note data, so the store
            // can match uploaded local notes with server ids.
            notesStore().post(new NoteSyncResult(noteData, serverNoteIds, serverNoteData, publication, serverNoteSyncNum));
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The default is the font-scale offset, and a stored value is clamped to ±range: with a range
     * of 3, a stored 5 gives 3 and a stored -7 gives -3. If the key holds a non-int value, the
     * font-scale offset is returned unclamped.
     */
    public static int readGradeOffset(SharedPreferences prefs, Context context) {
        int result;
        try {
            int gradeRange = context.getResources().getInteger(R.integer.pager_grade_semi_range);
            int fontScaleOffset = getFontScaleOffset(context);
            result = prefs.getInt("grade-offset", fontScaleOffset);

            if (result < -gradeRange) {
                return -gradeRange;
            }
            if (result > gradeRange) {
                return gradeRange;
            }
        } catch (ClassCastException e) {
            result = getFontScaleOffset(context);
        }
        return result;
    }

    /**
     * DownloadManager error constants get a fixed description; listed HTTP codes get a generic
     * "Server reported HTTP status code" message. Any other value, such as 306 or 418, falls to
     * the default and gives "Unrecognised error code 306".
     */
    public static String describeHttpError(int statusCode) {
        StringBuilder msg = new StringBuilder();
        switch (statusCode) {
            case DownloadManager.ERROR_UNKNOWN:
                msg.append("ERROR_UNKNOWN (1000) : an unhandled exception occurred.");
                break;
            case DownloadManager.ERROR_FILE_ERROR:
                msg.append("ERROR_FILE_ERROR (1001) : an unknown file handling error occurred.");
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                msg.append("ERROR_UNHANDLED_HTTP_CODE (1002) : an out-of-range HTTP code was received.");
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                msg.append("ERROR_HTTP_DATA_ERROR (1004) : an error occurred receiving or processing data occurred at the HTTP level.");
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                msg.append("ERROR_TOO_MANY_REDIRECTS (1005) : an error occurred due to too many redirects.");
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                msg.append("ERROR_INSUFFICIENT_SPACE (1006) : an error occurred due to insufficient device space.");
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                msg.append("ERROR_DEVICE_NOT_FOUND (1007) : an error occurred because the device was not found.");
                break;
            case DownloadManager.ERROR_CANNOT_RESUME:
                msg.append("ERROR_CANNOT_RESUME (1008) : a transient error occurred prevent resumption of the download.");
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                msg.append("ERROR_FILE_ALREADY_EXISTS (1009) : the target file already exists.");
                break;
            case 100:
            case 101:
                msg.append("Server reported HTTP status code ").append(statusCode);
                break;
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
                msg.append("Server reported HTTP status code ").append(statusCode);
                break;
            case 300:
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
            case 307:
                msg.append("Server reported HTTP status code ")
                        .append(statusCode);
                break;
            case 400:
            case 401:
            case 402:
            case 403:
            case 404:
            case 405:
            case 406:
            case 407:
            case 408:
            case 409:
            case 410:
            case 411:
            case 412:
            case 413:
            case 414:
            case 415:
            case 416:
            case 417:
                msg.append("Server reported HTTP status code ").append(statusCode);
                break;
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
                msg.append("Server reported HTTP status code ").append(statusCode);
                break;
            default:
                msg.append("Unrecognised error code ").append(statusCode);
                break;
        }

        return msg.toString();
    }

    /**
     * Names follow enum declaration order. readPagemark reads columns by enum ordinal, so the
     * SELECT built from this list must keep the same order.
     */
    public static String[] getPagemarkColumnNames() {
        PagemarkColumn[] pagemarkColumns = PagemarkColumn.values();
        String[] columnNames = new String[PagemarkColumn.values().length];
        for (int columnIndex = 0; columnIndex < PagemarkColumn.values().length; columnIndex++) {
            columnNames[columnIndex] = pagemarkColumns[columnIndex].columnName;
        }
        return columnNames;
    }

    public static String[] getNoteColumnNames() {
        String[] columnNames = new String[NoteColumn.values().length];
        for (int columnIndex = 0; columnIndex < NoteColumn.values().length; columnIndex++) {
            columnNames[columnIndex] = NoteColumn.values()[columnIndex].columnName;
        }
        return columnNames;
    }

    /**
     * Every name is followed by a comma and the last one is removed by the regex, so "id,code,"
     * becomes "id,code" before the SELECT is formatted.
     */
    public static String getPagemarksSelectQuery() {
        StringBuilder columns = new StringBuilder();
        for (String columnName: getPagemarkColumnNames()) {
            columns.append(columnName).append(",");
        }
        String columnList = columns.toString().replaceAll(",$", "");

        return String.format("SELECT %s FROM %s", columnList, "pagemarks");
    }

    /**
     * Builds the note SELECT in NoteColumn order, which readNote relies on when it reads each
     * column by its ordinal.
     */
    public static String getNotesSelectQuery() {
        StringBuilder columns = new StringBuilder();
        for (String columnName : getNoteColumnNames()) {
            columns.append(columnName).append(",");
        }
        String columnList = columns.toString().replaceAll(",$", "");

        return String.format("SELECT %s FROM %s", columnList, "notes");
    }

    /**
     * A null text is stored as SQL NULL rather than an empty string. The updated time is written
     * in seconds, and needs_sync is set to 1 so the next syncTrackingData uploads the note.
     */
    public static void updateNoteText(long noteId, String noteText) {
        ContentValues values = new ContentValues();
        if (noteText == null) {
            values.putNull(NoteColumn.NOTE.columnName);
        } else {
            values.put(NoteColumn.NOTE.columnName, noteText);
        }
        values.put(NoteColumn.UPDATED.columnName, (int) (System.currentTimeMillis() / 1000));

        values.put(NoteColumn.NEEDS_SYNC.columnName, 1);
        String selection = String.format("%s = ?", NoteColumn.ID.columnName);
        String[] selectionArgs = {String.valueOf(noteId)};
        notesStore().update("notes", values, selection, selectionArgs);
    }

    /**
     * The row is deleted only when its note is an empty string and its updated time is NULL. If it
     * was deleted, the update that follows matches nothing. Otherwise the row keeps a NULL note, a
     * new updated time and needs_sync = 1, so the next sync sends it with null content.
     */
    public static void deleteNote(long localNoteId) {
        String selection = String.format("%s = ? AND %s == '' AND %s IS NULL", NoteColumn.ID.columnName, NoteColumn.NOTE.columnName, NoteColumn.UPDATED.columnName);
        String[] selectionArgs = {String.valueOf(localNoteId)};
        notesStore().delete("notes", selection, selectionArgs);
        updateNoteText(localNoteId, null);
    }

    /**
     * A pagemark is matched by publication, page and mark type together, so other mark types on
     * the same page are kept.
     */
    public static void deletePagemark(String publicationCode, String pageId, int pagemarkType) {
        String selection = String.format("%s = ? AND %s = ? AND %s = ?", PagemarkColumn.PUBLICATION_CODE.columnName, PagemarkColumn.PAGE_ID.columnName, PagemarkColumn.MARK.columnName);
        String[] selectionArgs = {publicationCode, pageId, String.valueOf(pagemarkType)};
        pagemarkStore().delete("pagemarks", selection, selectionArgs);
    }

    public static long insertNote(ContentValues values) {
        return notesStore().insert("notes", values);
    }

    /**
     * The selection text is appended as-is after WHERE, with its values bound from selectionArgs.
     * A null selection queries every pagemark row.
     */
    public static Loader<Cursor> queryPagemarks(String selection, String[] selectionArgs) {
        StringBuilder pagemarksSelectQueryBuilder = new StringBuilder(getPagemarksSelectQuery());
        if (selection != null) {
            pagemarksSelectQueryBuilder.append(" WHERE ").append(selection);
        }
        return pagemarkStore().query(pagemarksSelectQueryBuilder.toString(), selectionArgs);
    }

    /**
     * Missing server ids and contents are written as JSON null, so each object always carries all
     * five keys. A note without a server id gets "server_id": null.
     */
    public static String notesToJson(List<Note> noteData) throws JSONException {
        JSONArray notes = new JSONArray();
        for (Note note: noteData) {
            JSONObject jsonNote = new JSONObject();
            jsonNote.put("client_id", note.id);
            Object noteServerId;
            if (note.serverId == null) {
                noteServerId = JSONObject.NULL;
            } else {
                noteServerId = note.serverId;
            }
            jsonNote.put("server_id", noteServerId);

            jsonNote.put("page_id", note.page.id);

            Object noteContent;
            if (note.content == null) {
                noteContent = JSONObject.NULL;
            } else {
                noteContent = note.content;
            }
            jsonNote.put("content", noteContent);
            jsonNote.put("timestamp", note.timestamp);

            notes.put(jsonNote);
        }
        return notes.toString();
    }

    /**
     * A null value or timestamp becomes JSON null, so every row object has "key", "value" and
     * "timestamp".
     */
    public static String textsToJson(List<StoredTexts.StoredTextRow> textSyncData) throws JSONException {
        JSONArray textArray = new JSONArray();
        for (StoredTexts.StoredTextRow textRow : textSyncData) {
            JSONObject jsonRow = new JSONObject();
            jsonRow.put("key", textRow.key);

            Object rowValue;
            if (textRow.value == null) {
                rowValue = JSONObject.NULL;
            } else {
                rowValue = textRow.value;
            }
            jsonRow.put("value", rowValue);

            Object rowTimestamp;
            if (textRow.updated == null) {
                rowTimestamp = JSONObject.NULL;
            } else {
                rowTimestamp = textRow.updated;
            }
            jsonRow.put("timestamp", rowTimestamp);
            textArray.put(jsonRow);
        }
        return textArray.toString();
    }

    /**
     * Each record becomes one object with its task id and completion flag, for example
     * {"task_id":…, "is_completed":true}.
     */
    public static String progressToJson(List<ProgressFaker.ProgressRecord> progressData) throws JSONException {
        JSONArray progress = new JSONArray();
        for (ProgressFaker.ProgressRecord progressRecord : progressData) {
            JSONObject jsonProgressRecord = new JSONObject();
            jsonProgressRecord.put("task_id", progressRecord.task.id);
            jsonProgressRecord.put("is_completed", progressRecord.completed);
            progress.put(jsonProgressRecord);
        }
        return progress.toString();
    }

    /**
     * One object per record, holding the chapter id, statement number, rating and timestamp.
     */
    public static String selfEvaluationToJson(List<SelfEvaluations.SelfEvaluationRecord> evaluations) throws JSONException {
        JSONArray selfEvaluations = new JSONArray();
        for (SelfEvaluations.SelfEvaluationRecord selfEvaluation : evaluations) {
            JSONObject jsonSelfEvaluation = new JSONObject();
            jsonSelfEvaluation.put("chapter_id", selfEvaluation.chapter.id);
            jsonSelfEvaluation.put("statement_number", selfEvaluation.statementNumber);
            jsonSelfEvaluation.put("rating", selfEvaluation.rating);
            jsonSelfEvaluation.put("timestamp", selfEvaluation.timestamp);

            selfEvaluations.put(jsonSelfEvaluation);
        }
        return selfEvaluations.toString();
    }

    /**
     * One object per quiz score, holding the quiz id, score, maximum score, timestamp and attempt
     * count.
     */
    public static String quizScoresToJson(List<EventBus.QuizScore> quizScores) throws JSONException {
        JSONArray performanceData = new JSONArray();
        for (EventBus.QuizScore scoreData : quizScores) {
            JSONObject jsonScoreData = new JSONObject();
            jsonScoreData.put("quiz_id", scoreData.quizId);
            jsonScoreData.put("score", scoreData.score);
            jsonScoreData.put("max_score", scoreData.maxScore);
            jsonScoreData.put("timestamp", scoreData.timestamp);
            jsonScoreData.put("attempts", scoreData.attempts);

            performanceData.put(jsonScoreData);
        }
        return performanceData.toString();
    }

    /**
     * Reads a {@link Note} that was stored in the database by deserialising a cursor row.
     *
     * @param publication the publication to which the note belongs
     * @param cursor the cursor pointing to the row containing the note data
     *
     * @return the note, or null if the note could not be deserialised
     */
    public static Note readNote(Publication publication, Cursor cursor) {
        // Rows of another publication give null. A null publication code throws
        // NullPointerException here, which the catch also turns into null.
        try {
            String notePublicationCode = cursor.getString(NoteColumn.PUBLICATION_CODE.ordinal());
            if (!notePublicationCode.equals(publication.code)) {
                return null;
            }
            int noteLocalId = cursor.getInt(NoteColumn.ID.ordinal());
            int noteTimestamp = cursor.getInt(NoteColumn.CREATED.ordinal());
            String noteContent = cursor.getString(NoteColumn.NOTE.ordinal());
            Page notePage = publication.findPage(cursor.getString(NoteColumn.PAGE_ID.ordinal()));
            int noteUpdated = cursor.getInt(NoteColumn.UPDATED.ordinal());
            boolean noteNeedsSync = cursor.getInt(NoteColumn.NEEDS_SYNC.ordinal()) != 0;
            // getInt would read a NULL column as 0, so the null check keeps a missing server id as
            // null; notesToJson then sends it as JSON null.
            Integer noteServerId = cursor.isNull(NoteColumn.SERVER_ID.ordinal())
                    ? null
                    : cursor.getInt(NoteColumn.SERVER_ID.ordinal());
            return new Note(noteLocalId, notePublicationCode, notePage, noteContent, noteTimestamp, noteUpdated, noteNeedsSync, noteServerId);
        } catch (NullPointerException|IllegalStateException|Publication.PageNotFoundException npe) {
            return null;
        }
    }

    /**
     * Reads a pagemark that was stored in the database by deserialising a cursor row.
     *
     * @param publication the publication to which the pagemark belongs
     * @param cursor the cursor pointing to the row containing the pagemark data
     * @return the pagemark, or null if the pagemark could not be deserialised
     */
    public static PagemarkRecord readPagemark(Publication publication, Cursor cursor) {
        try {
            String pagemarkPublicationCode = cursor.getString(PagemarkColumn.PUBLICATION_CODE.ordinal());
            if (!pagemarkPublicationCode.equals(publication.code)) {
                return null;
            }
            int pagemarkLocalId = cursor.getInt(PagemarkColumn.ID.ordinal());
            int pagemarkTimestamp = cursor.getInt(PagemarkColumn.CREATED.ordinal());
            // The mark column stores an int, which Pagemark.fromOrdinal turns back into the enum
            // value; deletePagemark matches on the same int.
            Pagemark pagemarkType = Pagemark.fromOrdinal(cursor.getInt(PagemarkColumn.MARK.ordinal()));
            Page pagemarkPage = publication.findPage(cursor.getString(PagemarkColumn.PAGE_ID.ordinal()));
            return new PagemarkRecord(pagemarkLocalId, pagemarkPublicationCode, pagemarkPage, pagemarkType, pagemarkTimestamp);
        } catch (NullPointerException|IllegalStateException|Publication.PageNotFoundException npe) {
            return null;
        }
    }

    /**
     * Only the first account of the configured type is used. ensureSyncAccount and softReset both
     * go through this lookup.
     */
    public static Account findSyncAccount(Context applicationContext) {
        AccountManager accountManager = (AccountManager) applicationContext.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccountsByType(applicationContext.getString(R.string.sync_account_type));
        if (accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }

    /**
     * Empties the directory depth-first but keeps the directory itself. It stops and returns false
     * at the first file or subdirectory that cannot be deleted, so later entries are left in
     * place.
     */
    public static boolean clearDirectory(File dir) {
        for (String filename : dir.list()) {
            File target = new File(dir, filename);
            boolean success;
            if (target.isDirectory()) {
                success = clearDirectory(target);
                if (!success) {
                    return success;
                }
            }
            success = target.delete();
            if (!success) {
                return success;
            }
        }
        return true;
    }

    /**
     * Maps the system font scale to an offset from -2 to 2: 0.85 → -2, 0.95 → -1, 1.0 and 1.1 → 0,
     * 1.15 and 1.4 → 1, 1.5 → 2. The upper bounds are strict, so exactly 1.1 still gives 0.
     */
    public static int getFontScaleOffset(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        final double fontScale = configuration.fontScale;
        if (fontScale < 0.9) {
            return -2;
        } else if (fontScale < 0.99) {
            return -1;
        } else if (fontScale > 1.4) {
            return 2;
        } else if (fontScale > 1.1) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * The theme attribute is resolved to a dimension resource id, which is then converted to
     * pixels for the current display.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue actionBarSizeAttribute = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.actionBarSize, actionBarSizeAttribute, true);
        Resources resources = context.getResources();
        return resources.getDimensionPixelSize(actionBarSizeAttribute.resourceId);
    }

    /**
     * The colour resource is used as the background layer, and the base icon is tinted with the
     * primary colour on top of it. mutate keeps the tint from affecting other users of the same
     * drawable. The inset centres the icon: a 48 px layer and a 24 px icon give 12 px on every
     * side.
     */
    public static Drawable buildNoteIcon(Context context, int baseResourceId, int colorResourceId) {
        int color = ContextCompat.getColor(context, R.color.material_primary);
        final int noteIconSize = context.getResources().getDimensionPixelSize(R.dimen.pager_note_or_pagemark_icon_size);
        Drawable bgMarkIcon = AppCompatResources.getDrawable(context, colorResourceId);
        Drawable noteIcon = AppCompatResources.getDrawable(context, baseResourceId);
        noteIcon.mutate();
        noteIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        int layerBounce = (noteIconSize - noteIcon.getIntrinsicWidth()) / 2;
        Drawable[] layers = {
                bgMarkIcon,
                noteIcon
        };
        LayerDrawable pageNoteIcon = new LayerDrawable(layers);
        pageNoteIcon.setLayerInset(1, layerBounce, layerBounce, layerBounce, layerBounce);
        return pageNoteIcon;
    }

    /**
     * When used is true, the background is mutated and tinted with the inactive colour. The
     * foreground icon is always tinted white.
     */
    public static LayerDrawable buildPagemarkIcon(Context context, int baseResourceId, boolean used) {
        int color = ContextCompat.getColor(context, R.color.white);
        Drawable bgMarkIcon = AppCompatResources.getDrawable(context, R.drawable.pagemark_icon_bg);
        if (used) {
            int inactiveColor = ContextCompat.getColor(context, R.color.material_inactive_icon);
            bgMarkIcon.mutate();
            bgMarkIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        Drawable icon = AppCompatResources.getDrawable(context, baseResourceId);
        icon.mutate();
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        Drawable[] layers = {
                bgMarkIcon,
                icon
        };
        final int iconSize = context.getResources().getDimensionPixelSize(R.dimen.reader_pagemark_icon_layer_width);
        // Here the inset is the icon's intrinsic width minus the layer width, halved: an intrinsic
        // width of 48 px and a layer width of 32 px give 8 px on every side.
        int layerBounce = (icon.getIntrinsicWidth() - iconSize) / 2;
        LayerDrawable pagemarkIcon = new LayerDrawable(layers);

        pagemarkIcon.setLayerInset(1, layerBounce, layerBounce, layerBounce, layerBounce);
        return pagemarkIcon;
    }

    /**
     * Tries the cast at each level and steps to getBaseContext on failure. It throws a
     * RuntimeException at the first context in the chain that is not a ContextWrapper.
     */
    public static <T> T unwrapContext(Context context, Class<T> clazz) {
        while (true) {
            try {
                return clazz.cast(context);
            } catch (ClassCastException e) {
                if (context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                } else {
                    throw new RuntimeException("unwrapContext called without a suitable context: (context was " + context + " )");
                }
            }
        }
    }

    /**
     * Finds a page from a publication representing the given page id, or some other page
     * representing closely related content that can be shown in its place.
     *
     * @param publication {@link Publication} in which to look for pages
     * @param pageId Composite ID of the page to find
     * @return the page found in the publication, or a replacement page
     */
    public static Page resolvePage(Publication publication, String pageId) {
        Page page;
        try {
            page = publication.findPage(pageId);
        } catch (Publication.PageNotFoundException notFound) {
            // Only the first "/" splits the id, so "c1/s2/p5" gives chapter "c1". The first page
            // of that chapter's first section is used in its place.
            String[] parts = pageId.split("/", 2);
            String chapterId = parts[0];

            try {
                // Fall back to the first page of the chapter
                page = publication.findChapter(chapterId).sections.get(0).pages.get(0);
            } catch (Publication.PageNotFoundException chapterNotFound) {
                try {
                    // Fall back to the first page of the publication
                    page = publication.pageAt(0);
                } catch (Publication.PageNotFoundException pagesMissing) {
                    // Reached only when the page, its chapter and the publication's first page all
                    // cannot be found.
                    throw new RuntimeException();
                }
            }
        }
        return page;
    }

    /**
     * Reads a UTF-8 stream line by line into a string.
     */
    public static String readStream(InputStream stream) throws IOException {
        // Each line gets the platform line separator appended, the last one included, so "a\r\nb"
        // reads as "a\nb\n" on Android. The stream is not closed here; the caller keeps ownership
        // of it.
        StringBuilder stringBuilder = new StringBuilder();
        String newline = System.getProperty("line.separator");

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        for (String line; (line = bufferedReader.readLine()) != null;) {
            stringBuilder.append(line).append(newline);
        }

        return stringBuilder.toString();
    }

    /**
     * The entry's current status decides isStub (status 3 or 5), then the status is set to 9 and
     * saved before the refresh task starts. Without an entry, the task still runs with isStub
     * false.
     */
    public static void refreshPublication(String code) {
        ModuleRepository.Publication entry = ModuleRepository.find(code);
        boolean isStub = false;
        if (entry != null) {
            int status = entry.status;
            isStub = status == 3 || status == 5;
            entry.setStatus(9);
            entry.save();
        }
        new PublicationRefreshTask(code, isStub, null).execute();
    }


    /**
     * Created on first call. Every task handed to it runs on one background thread, one after
     * another.
     */
    public static Executor getExecutor() {
        if (singleExecutor == null) {
            singleExecutor = Executors.newSingleThreadExecutor();
        }
        return singleExecutor;
    }

    /**
     * The flag is set on the activity's window, so it only applies while this window is showing.
     */
    public static void setKeepScreenOn(Activity activity, boolean keepScreenOn) {
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Created on first use. pagemarkStore() makes its own, separate TrackingDatabase instance.
     */
    public static TrackingDatabase notesStore() {
        if (notesStore == null) {
            notesStore = new TrackingDatabase();
        }
        return notesStore;
    }
    public static TrackingDatabase pagemarkStore() {
        if (pagemarkStore == null) {
            pagemarkStore = new TrackingDatabase();
        }
        return pagemarkStore;
    }

    public static String getDeviceId(Context context) {
        // All threads lock on one class object, so the id is generated and saved only once, and
        // later calls return the cached value.
        synchronized (DeviceIdLock.class) {
            if (deviceId != null) return deviceId;
            // The id lives in its own "device_id" file, which softReset does not clear, so it
            // survives a reset.
            SharedPreferences prefs = context.getSharedPreferences(
                    "device_id", Context.MODE_PRIVATE);
            String savedId = prefs.getString("device_id", null);

            if (savedId == null) {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // When ANDROID_ID is missing or equals the one excluded value, a random UUID
                // prefixed "R:" is used. Otherwise a name-based UUID built from its UTF-8 bytes is
                // prefixed "A:", so the same ANDROID_ID always gives the same id.
                if (androidId == null || androidId.equals("9774d56d682e549c")) {
                    // Upper-casing with Locale.ENGLISH keeps the hex letters the same whatever the
                    // device's language.
                    deviceId = "R:" + UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
                    prefs.edit().putString("device_id", deviceId).apply();
                } else {
                    try {
                        deviceId = "A:" + UUID.nameUUIDFromBytes(androidId.getBytes("utf-8")).toString().toUpperCase(Locale.ENGLISH);
                        prefs.edit().putString("device_id", deviceId).apply();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        deviceId = "R:" + UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
                        prefs.edit().putString("device_id", deviceId).apply();
                    }
                }

                return deviceId;
            } else {
                deviceId = savedId;
            }
            return deviceId;
        }
    }

    /**
     * Builds newline-separated lines: build text, package name, version name and code, endpoint,
     * modules directory, and, only when an institution code is preset, that code. If the package
     * info lookup fails, the two version lines are left out.
     */
    public static String buildDebugInfo(Activity context) {
        StringBuilder buildInfo = new StringBuilder();
        buildInfo.append(context.getString(R.string.build_info_text))
                .append("\n")
                .append(context.getPackageName())
                .append("\n");
        ContextWrapper appContext = BearApplication.instance;
        try {
            String packageName = appContext.getPackageName();
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
            buildInfo.append("versionName: ")
                    .append(packageInfo.versionName)
                    .append("\n")
                    .append("versionCode: ")
                    .append(packageInfo.versionCode)
                    .append("\n");
        } catch (PackageManager.NameNotFoundException e) {
            // Proceed
        }
        buildInfo.append("Mobapi endpoint: ")
                .append(getMobapiEndpoint(context))
                .append("\n")
                .append("Modules location: ")
                .append(ModuleStorage.getModulesDirectory(context).toString())
                .append("\n");
        final boolean isInstitutionPreset = context.getResources().getBoolean(R.bool.institution_code_is_preset);
        if (isInstitutionPreset) {
            buildInfo.append("Institution: ")
                    .append(context.getString(R.string.preset_institution_code))
                    .append("\n");
        }
        return buildInfo.toString();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. The first
     * failure stops the walk and returns false.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String filename : children) {
                boolean success = deleteRecursively(new File(dir, filename));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Returns null when the file is missing or cannot be read. BitmapFactory.decodeStream also
     * returns null for data it cannot decode.
     */
    public static Bitmap loadCoverIcon(String code) {
        Bitmap coverIcon = null;
        try {
            File coverFile = getCoverIconFile(code);
            FileInputStream inputStream = new FileInputStream(coverFile);
            try {
                coverIcon = BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            // No cover icon
        } catch (IOException e) {
            // Unreadable cover icon
        }
        return coverIcon;
    }

    /**
     * Extracts a zip given its file descriptor into the destination directory
     */
    public static void unzipTo(FileDescriptor fileDescriptor, File destDir) throws IOException {
        // Every entry path is resolved against the canonical destination and must start with that
        // path plus a separator, otherwise a ZipException stops the extraction. An entry such as
        // "../x" is rejected, and so is "./", which resolves to the destination itself.
        final String canonicalizedDestPath = destDir.getCanonicalPath();
        try {
            try (FileInputStream fileInputStream = new FileInputStream(fileDescriptor)) {
                try (ZipInputStream zipArchive = new ZipInputStream(new BufferedInputStream(fileInputStream))) {
                    boolean noEntryRead = true;
                    for (ZipEntry zipEntry; (zipEntry = zipArchive.getNextEntry()) != null;) {
                        noEntryRead = false;
                        String entryName = zipEntry.getName();
                        final File extractDestination = new File(canonicalizedDestPath, entryName);
                        final String canonicalDestination = extractDestination.getCanonicalPath();
                        if (!canonicalDestination.startsWith(canonicalizedDestPath + File.separator)) {
                            throw new ZipException("Entry is outside of the target dir: " + zipEntry.getName());
                        }
                        if (zipEntry.isDirectory()) {
                            extractDestination.mkdirs();
                        } else {
                            // Parent directories are created for file entries too, since an
                            // archive may list a file without an entry for its folder.
                            if (!extractDestination.getParentFile().exists()) {
                                extractDestination.getParentFile().mkdirs();
                            }
                            final int bufSize = 4096;
                            byte[] inputBuffer = new byte[bufSize]; // in-memory buffer for copy
                            try (FileOutputStream fos = new FileOutputStream(extractDestination)) {
                                try (BufferedOutputStream bis = new BufferedOutputStream(fos, bufSize)) {
                                    // ZipInputStream.read returns -1 at the end of the current
                                    // entry, so each loop copies exactly one member, 4096 bytes at
                                    // a time.
                                    for (int readCount; (readCount = zipArchive.read(inputBuffer, 0, bufSize)) != -1;) {
                                        bis.write(inputBuffer, 0, readCount);
                                    }
                                    bis.flush();
                                }
                            }
                        }
                    }
                    // A stream with no entries at all throws instead of returning quietly, so an
                    // empty or non-zip file is reported to the caller.
                    if (noEntryRead) {
                        String msg = "zip file has no members (probably means ill-formed)";
                        throw new ZipException(msg);
                    }
                }
            }
        } catch (ZipException zipe) {
            throw zipe;
        } catch (IOException e) {
            throw e;
        }
    }

    public static void parseSubtitleText(String text, boolean isComment, SubtitleEvent event) {
        StringBuffer textBuffer = new StringBuffer();
        // Strip trailing {...} blocks
        while (text.endsWith("}")) {
            // Each pass scans back from the end to the last "{" and cuts from there, then trims,
            // so "Hi {a} {b}" loses "{b}" and then "{a}", leaving "Hi".
            boolean didSeeBrace = false;
            int openingBraceAt = text.length() - 1;
            while (openingBraceAt >= 0) {
                if (text.charAt(openingBraceAt) == '{') {
                    didSeeBrace = true;
                    break;
                }
                openingBraceAt--;
            }
            if (didSeeBrace) {
                if (openingBraceAt != -1) {
                    text = text.substring(0, openingBraceAt);
                    text = text.trim();
                }
            } else {
                // A closing brace with no opening one is kept as text.
                break;
            }
        }
        if (isComment) {
            if (text.trim().toLowerCase().startsWith("image:")) {
                int colonAt = text.indexOf(":");
                // The bar is searched from index 6, just past "image:". "image:pic.png|bottom"
                // gives imagePath "pic.png" and sets imageAlign to 3. With no bar, afterTheBar is
                // 0, so the whole text is checked for "bottom" and alignment stays unchanged.
                int barAt = text.indexOf("|", 6);
                if (colonAt != -1) {
                    try {
                        final int beginningOfImageName = colonAt + 1;
                        final int endOfImageName;
                        if (barAt == -1) {
                            endOfImageName = text.trim().length();
                        } else {
                            endOfImageName = barAt;
                        }
                        event.imagePath = text.substring(beginningOfImageName, endOfImageName);
                        int afterTheBar = barAt + 1;
                        int theLengthOfTheString = text.substring(afterTheBar, text.length()).trim().toLowerCase().length();
                        if (theLengthOfTheString > 0) {
                            String theTextAfterTheBar = text.substring(afterTheBar, text.length()).trim().toLowerCase();
                            if (theTextAfterTheBar.startsWith("bottom")) {
                                event.imageAlign = 3;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while slicing the image text leaves the event with no image
                        // path instead of stopping the parse.
                        event.imagePath = null;
                    }
                }
                return;
            } else if (text.trim().toLowerCase().startsWith("break")) {
                event.lineBreak = true;
                return;
            } else if (text.trim().toLowerCase().startsWith("parabreak")) {
                // Only this comment form continues to the end of the method, where event.text
                // becomes two newlines. The other comment forms return without setting text.
                text = "\n\n";
            } else if (text.trim().toLowerCase().startsWith("start_read_it_yourself")) {
                event.startReadItYourself = true;
                return;
            } else if (text.trim().toLowerCase().startsWith("page_style:")) {
                // 11 is the length of "page_style:", so "page_style: dark" gives the style "dark".
                event.pageStyle = text.substring(11, text.length()).trim();
                return;
            } else {
                // Other comments are ignored
                return;
            }
        } else {
            // The karaoke clock starts at the event start. With startMs 1000, "{\k20}Hel{\k30}lo"
            // gives the text "Hello" and the spans (1200, 0) and (1500, 3). Each span holds the
            // running time and the buffer offset where the following text begins.
            long karaokeMs = event.startMs;
            for (int i = 0; i < text.length(); i++) {
                int closeBraceAt;
                if (text.substring(i).startsWith("{\\k")) {
                    closeBraceAt = text.indexOf('}', i + 3);
                    String delayString = text.substring(i + 3, closeBraceAt).replaceFirst("^[fo]", "");
                    // The value after "{\k" (or the fill and outline forms "{\kf" and "{\ko") is in
                    // centiseconds. "{\k23}" adds 230 ms to the running time.
                    int delayCs = Integer.parseInt(delayString);
                    karaokeMs += delayCs * 10;
                    event.karaokeSpans.add(new SubtitleEvent.KaraokeSpan(karaokeMs, textBuffer.length()));
                    // i is set to the closing brace, and the loop's increment then moves to the
                    // first character after the tag.
                    i = closeBraceAt;
                } else if (text.substring(i).startsWith("\\N")) {
                    textBuffer.append('\n');
                    // The extra increment skips the "N", so the two-character "\N" becomes a
                    // single newline.
                    i++;
                } else if (text.substring(i).startsWith("[[")) {
                    // "[[label:link]]" adds only the label to the text. "see [[Map:m1]] now" gives
                    // "see Map now" and a LinkSpan at offset 4, length 3, with link "m1".
                    int colonAt = text.indexOf(':', i + 2);
                    closeBraceAt = text.indexOf("]]", colonAt);
                    String label = text.substring(i + 2, colonAt);
                    String link = text.substring(colonAt + 1, closeBraceAt);
                    event.linkSpans.add(new SubtitleEvent.LinkSpan(textBuffer.length(), label.length(), link));
                    textBuffer.append(label);
                    i = closeBraceAt + 1;
                } else {
                    textBuffer.append(text.charAt(i));
                }
            }
            text = textBuffer.toString();
        }
        event.text = text;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reads a fixed "H:MM:SS.CC" layout with a one-digit hour. "0:00:02.13" gives 2 × 1000 + 13 ×
     * 10 = 2130 ms, and "1:02:03.45" gives 3723450 ms. Any other layout throws from parseInt or
     * substring.
     */
    public static long parseTimestamp(String timeString) {
        int hr    = Integer.parseInt(timeString.substring(0, 1));
        int min   = Integer.parseInt(timeString.substring(2, 4));
        int sec   = Integer.parseInt(timeString.substring(5, 7));
        int crSec = Integer.parseInt(timeString.substring(8, 10));
        return crSec * 10l + sec * 1000L + min * 60 * 1000L + hr * 60 * 60 * 1000L;
    }

    public static Vector<SubtitleEvent> parseSubtitles(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            // Default ASS event format; not used beyond the default indices below
            final String defaultLayout = "Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text";
            String[] assAnnotationLineFormat = defaultLayout.split(",");

            // Every line before the "[Events]" header, matched after trimming and ignoring case,
            // is skipped.
            boolean scriptInfoPassed = false;
            Vector<SubtitleEvent> ret = new Vector<SubtitleEvent>();
            // Default to the documented order for ASS formatting...
            int startTextIndex = 1;
            int endTextIndex = 2;
            int textTextIndex = 9;
            String lineText;
            while ((lineText = reader.readLine()) != null) {
                // Want example:
                // [Events]
                // Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text
                // Dialogue: 0,0:00:00.23,0:00:02.13,Default Alignment,,0000,0000,0000,,Text Text Text Text
                // Dialogue: 0,0:00:02.13,0:00:03.63,Default Alignment,,0000,0000,0000,,Text\NText Text Text
                // Dialogue: 0,0:00:03.63,0:00:08.35,Default Alignment,,0000,0000,0000,,Text Text Text Text
                if (lineText.trim().toLowerCase().equals("[events]")) {
                    scriptInfoPassed = true;
                    continue;
                }

                if (!scriptInfoPassed) {
                    continue;
                }

                String trimmedLineText = lineText.trim().toLowerCase();
                // A Format line longer than 10 characters has its 8-character "format: " prefix
                // removed, and the positions of the start, end and text columns are found by name.
                // "Format: Start, End, Text" gives 0, 1 and 2; any column that is not found keeps
                // its default index.
                if (trimmedLineText.startsWith("format:")) {
                    if (lineText.length() > 10) {
                        lineText = lineText.toLowerCase();
                        lineText = lineText.substring(8);
                        assAnnotationLineFormat = lineText.split(",");
                        for (int i = 0; i < assAnnotationLineFormat.length; i++) {
                            if (assAnnotationLineFormat[i].trim().toLowerCase().equals("start")) {
                                startTextIndex = i;
                            } else if (assAnnotationLineFormat[i].trim().toLowerCase().equals("end")) {
                                endTextIndex = i;
                            } else if (assAnnotationLineFormat[i].trim().toLowerCase().equals("text")) {
                                textTextIndex = i;
                            } else if (assAnnotationLineFormat[i].trim().toLowerCase().equals("style")) {
                                // The style column is not used
                            }
                        }
                    }
                    continue;
                }

                // If we don't see either "dialogue" or "comment" as an annotation, then we
                // definitely don't have an annotation.
                String dialogueType = "dialogue";
                String commentType = "comment";
                String[] eventFields;
                boolean thisIsAComment;
                // Skip the type, the colon and the character after it
                if (trimmedLineText.startsWith(dialogueType + ":")) {
                    eventFields = lineText.substring(dialogueType.length() + 2).split(",");
                    thisIsAComment = false;
                } else if (trimmedLineText.startsWith(commentType + ":")) {
                    eventFields = lineText.substring(commentType.length() + 2).split(",");
                    thisIsAComment = true;
                } else {
                    continue;
                }

                String filteredSubtitleText = "";
                String endTimeCode = "";
                String startTimeCode = "";
                // The text column and every field after it are joined back with commas, because
                // subtitle text may itself contain commas: the fields "Hello" and " world" give
                // "Hello, world".
                for (int i = 0; i < eventFields.length; i++) {
                    if (i == startTextIndex) {
                        startTimeCode = eventFields[i].trim();
                    } else if (i == endTextIndex) {
                        endTimeCode = eventFields[i].trim();
                    } else if (i == textTextIndex) {
                        filteredSubtitleText = eventFields[i];
                    } else if (i > textTextIndex) {
                        filteredSubtitleText += "," + eventFields[i];
                    }
                }

                // String.split drops trailing empty fields, so a line ending in a comma would lose
                // it. The suffix puts one comma back on the text.
                String suffix = "";
                if (lineText.charAt(lineText.length() - 1) == ',') {
                    suffix = ",";
                }
                filteredSubtitleText += suffix;

                SubtitleEvent event = new SubtitleEvent();
                // A missing or malformed time makes parseTimestamp throw, which ends the whole
                // parse with that exception.
                event.startMs = parseTimestamp(startTimeCode);
                event.endMs = parseTimestamp(endTimeCode);
                parseSubtitleText(filteredSubtitleText, thisIsAComment, event);

                // Every Dialogue and Comment line adds an event, including comments that set
                // nothing besides their times.
                ret.add(event);
            }

            return ret;
        } finally {
            try {
                // Closing the reader also closes the given stream, and any error from close is
                // ignored so it cannot hide the result or an earlier exception.
                reader.close();
            } catch (IOException ignore) {
            }
        }
    }
}
