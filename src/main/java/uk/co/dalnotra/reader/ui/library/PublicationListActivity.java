/*
 * Shows the library of publications in a multi-select list fed by a cursor loader over the module
 * repository, and drives downloading, purchasing, opening and server synchronisation of those
 * publications. onResume uses timestamps in the "reader" preferences to decide whether to refresh
 * the list and whether to start a full or partial sync, and it restarts extraction for downloads
 * still pending. refreshPublications either registers modules found on disk or runs a fetch task.
 * In the fetch case, SyncResultListener passes each server entry through applyServerStatus, which
 * inserts, updates, marks unavailable or deletes repository records. Retained extraction and
 * purchasing fragments are found by tag, so they outlive activity recreation. Request codes 101,
 * 102 and 103 tie the activities started here back to onActivityResult.
 */
package uk.co.dalnotra.reader.ui.library;

import android.accounts.Account;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.base.ModuleInfo;
import app.billing.IabHelper;
import app.dialog.BaseConfirmDialogFragment;
import app.dialog.MessageDialogFragment;
import app.dialog.ResetDialogFragment;
import app.content.ModuleStorage;
import app.publication.ExtractionFlags;
import app.publication.extract.DownloadCompleteReceiver;
import app.publication.extract.ExtractionFragment;
import app.publication.extract.PublicationAdapter;
import app.publication.extract.PublicationClickListener;
import app.publication.extract.PublicationSelectionListener;
import app.publication.extract.PurchaseFinishedListener;
import app.publication.extract.PurchasingFragment;
import app.reader.util.DownloadListener;
import app.reader.util.DownloadTask;
import app.reader.util.PublicationFetchTask;
import app.reader.util.PublicationInfo;
import app.reader.util.ReaderUtils;
import app.reader.util.ServerListener;
import app.storage.ModuleRepository;
import app.storage.ModuleRepository.Publication;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.help.HelpReaderActivity;
import uk.co.dalnotra.reader.ui.fenmezo.AuthenticatedFenmezoActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.educatorsolutions.R;

public class PublicationListActivity extends BaseActivity
implements LoaderManager.LoaderCallbacks<Cursor>, PublicationAdapter.OnActionListener
{

    /**
     * Set up in onCreate and read by onResume to choose the refresh threshold; onLoadFinished
     * swaps its cursor and onStop clears its cache.
     */
    public PublicationAdapter adapter;
    public ExtractionFragment extractionFragment;
    /**
     * True only when the app holds the billing permission; purchasingFragment is created only in
     * that case, so code that reads it must allow for null.
     */
    public boolean billingAvailable;
    public PurchasingFragment purchasingFragment;
    /**
     * Number of rows currently checked in the multi-choice list; it survives recreation through
     * the "selectedCount" key in the saved state bundle.
     */
    public int selectedCount = 0;
    /**
     * Reference to the BroadcastReceiver used to listen for download completion.
     */
    public BroadcastReceiver downloadReceiver = new DownloadCompleteReceiver(this);

    /**
     * Builds the action bar, the retained fragments and the list in this order so that listeners
     * and loader callbacks can rely on extractionFragment and, when billing is available,
     * purchasingFragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = this.getActionBar();
        bar.setDisplayUseLogoEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        bar.setLogo(R.drawable.icon_nimbl_text);
        FragmentManager fm = this.getSupportFragmentManager();
        // Looking the fragment up by tag before creating one keeps a single extraction fragment
        // across configuration changes instead of adding a new one each time.
        this.extractionFragment = (ExtractionFragment)fm.findFragmentByTag("extract_task");
        if(this.extractionFragment == null) {
            this.extractionFragment = new ExtractionFragment();
            fm.beginTransaction().add(this.extractionFragment, "extract_task").commit();
        }
        // The permission check uses the application context from BearApplication, so the result
        // reflects the app as a whole rather than this activity instance.
        this.billingAvailable = BearApplication.context.checkCallingOrSelfPermission("com.android.vending.BILLING") == PackageManager.PERMISSION_GRANTED;
        if(this.billingAvailable) {
            FragmentManager cfm = this.getSupportFragmentManager();
            this.purchasingFragment = (PurchasingFragment)cfm.findFragmentByTag("purchasing");
            if(this.purchasingFragment == null) {
                this.purchasingFragment = new PurchasingFragment();
                cfm.beginTransaction().add(this.purchasingFragment, "purchasing").commit();
            }
        }
        // show the overflow menu even on devices with a hardware menu key
        try {
            // Any failure here, such as the field being absent on a given platform build, falls
            // into the empty catch and leaves the device's default menu behaviour unchanged.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch(Exception ignore) {}

        this.setContentView(R.layout.library_publication_list_activity);
        // Loader id 0 is the only loader; onCreateLoader ignores the id and arguments and always
        // builds the same sorted publication query.
        this.getSupportLoaderManager().initLoader(0, null, this);
        this.adapter = new PublicationAdapter(this);
        ListView publicationList = (ListView)this.findViewById(R.id.publication_list);
        publicationList.setAdapter(this.adapter);
        publicationList.setOnItemClickListener(new PublicationClickListener(this));
        // On a fresh start the count stays at its initial 0; after recreation it is restored so
        // the selection listener sees the same count as before.
        if(savedInstanceState != null) {
            this.selectedCount = savedInstanceState.getInt("selectedCount");
        }
        // Modal multiple choice lets long-press selection start an action mode handled by
        // PublicationSelectionListener, which is given the list to read checked rows.
        publicationList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        publicationList.setMultiChoiceModeListener(new PublicationSelectionListener(this, publicationList));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        outState.putInt("selectedCount", this.selectedCount);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.library_menu, menu);
        Context context = BearApplication.context;
        Account account = ReaderUtils.findSyncAccount(context);
        // The enable-sync item is shown only while no sync account exists or automatic sync is off
        // for the stub provider authority; once sync is on, the item is dropped.
        if(account != null && ContentResolver.getSyncAutomatically(account, context.getString(R.string.stub_provider_authority))) {
            menu.removeItem(R.id.pub_list_menu_enable_sync);
        }
        // The developer items are always removed here, so their handlers in onOptionsItemSelected
        // run only if something else dispatches those ids.
        menu.removeItem(R.id.pub_list_menu_dev_simulate_update);
        menu.removeItem(R.id.pub_list_menu_dev_buildinfo);
        menu.removeItem(R.id.pub_list_menu_dev_files);
        menu.removeItem(R.id.pub_list_menu_dev_export);
        menu.removeItem(R.id.pub_list_menu_dev_consume_all);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.pub_list_menu_dev_consume_all:
                {
                    // The query is attempted only when the purchasing fragment and its IabHelper
                    // both exist; otherwise the item is consumed silently.
                    PurchasingFragment purchasing = this.purchasingFragment;
                    if(purchasing != null) {
                        IabHelper helper = purchasing.iabHelper;
                        if(helper != null) {
                            String title = "Not initialised";
                            String message = "IabHelper isn't initialised";
                            try {
                                // On success the method returns at once and no dialog is shown;
                                // results arrive later through the fragment's inventory listener.
                                helper.queryInventoryAsync(true, null, purchasing.inventoryListener);
                                return true;
                            }
                            catch(IabHelper.BusyException busy) {
                                title = "Busy";
                                message = "IabHelper is busy; not querying";
                            }
                            catch(IabHelper.NotInitialisedException notInitialised) {}
                            // A BusyException changes the text to the busy message, while a
                            // NotInitialisedException keeps the default "Not initialised" text; in
                            // both cases one dialog is shown on the purchasing fragment.
                            MessageDialogFragment.showMessage(purchasing, title, message);
                        }
                    }
                }
                return true;
            case R.id.pub_list_menu_dev_buildinfo:
                MessageDialogFragment.showMessage(this, "Build info", ReaderUtils.buildDebugInfo(this));
                return true;
            case R.id.pub_list_menu_dev_files:
                File baseDir = ModuleStorage.getModulesDirectory(this);
                StringBuilder content = new StringBuilder();
                content.append("Modules directory:\n").append(baseDir.getPath()).append("\n\n");
                if(baseDir.exists()) {
                    File children[] = baseDir.listFiles();
                    // listFiles gives null when the path is not a directory, so that case is
                    // reported separately from an existing but empty directory.
                    if(children == null) {
                        content.append("not a directory");
                    }
                    else if(children.length == 0) {
                        content.append("empty directory");
                    }
                    else {
                        for(File child : children) {
                            String name = child.getName();
                            Date date = new Date(child.lastModified());
                            long size = child.length();
                            // Each entry contributes a name line, a last-modified line and a size
                            // line in bytes, followed by a blank line; for example, two files
                            // produce two such blocks.
                            content.append(name).append("\nlast modified:").append(date).append("\nfile size:").append(size).append("\n\n");
                        }
                    }
                }
                else {
                    content.append("directory is missing");
                }
                MessageDialogFragment.showMessage(this, "File analysis", content.toString());
                return true;
            case R.id.pub_list_menu_dev_export:
                String exported = ReaderUtils.exportDatabase(this);
                if(exported != null) {
                    Toast.makeText(this, "Exported database to " + exported, Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this, "Failed to exported database", Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.pub_list_menu_dev_simulate_update:
                {
                    // Uses the first adapter row, so the list must not be empty; the record is
                    // reloaded from the repository and its installedVersion is set to 0 before it
                    // is written back.
                    Publication p = (Publication)adapter.getItem(0);
                    p = ModuleRepository.find(p.code);
                    p.installedVersion = 0;
                    ModuleRepository.update(p);
                    return true;
                }
            case R.id.pub_list_menu_enable_sync:
                ReaderUtils.ensureSyncAccount(BearApplication.context);
                return true;
            case R.id.pub_list_menu_refresh:
                this.refreshPublications(true);
                return true;
            case R.id.pub_list_menu_reset:
                // The reset dialog is shown under the tag "confirmdialog"; the reset itself is
                // carried out by ResetDialogFragment.
                new ResetDialogFragment().show(this.getSupportFragmentManager(), "confirmdialog");
                return true;
            case R.id.pub_list_menu_account:
                this.openFenmezoForm(AuthenticatedFenmezoActivity.FenmezoForm.ACCOUNT_DETAILS);
                return true;
            case R.id.pub_list_menu_password:
                this.openFenmezoForm(AuthenticatedFenmezoActivity.FenmezoForm.CHANGE_PASSWORD);
                return true;
            case R.id.pub_list_menu_invitation_code:
                this.openFenmezoForm(AuthenticatedFenmezoActivity.FenmezoForm.INVITATION_CODE);
                return true;
            case R.id.pub_list_menu_activation_code:
                this.openFenmezoForm(AuthenticatedFenmezoActivity.FenmezoForm.ACTIVATION_CODE);
                return true;
            case R.id.pub_list_menu_credits:
                {
                    Intent i = new Intent(this, HelpReaderActivity.class);
                    i.putExtra("uk.co.dalnotra.reader.helppage", HelpReaderActivity.HelpPage.CREDITS);
                    this.startActivity(i);
                }
                return true;
            case R.id.pub_list_help:
                this.openHelp();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every account form opens with request code 102, so onActivityResult can refresh the list
     * when a form returns RESULT_ACTION_SYNC.
     */
    public final void openFenmezoForm(AuthenticatedFenmezoActivity.FenmezoForm formId) {
        Intent intent = new Intent(this.getApplicationContext(), AuthenticatedFenmezoActivity.class);
        intent.putExtra("uk.co.dalnotra.reader.kodiakform", formId);
        this.startActivityForResult(intent, 102);
    }

    public void openHelp() {
        Intent intent = new Intent(this, HelpReaderActivity.class);
        intent.putExtra("uk.co.dalnotra.reader.helppage", HelpReaderActivity.HelpPage.LIBRARY);
        this.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the request code passed to launchPurchaseFlow in onPublicationAction, so purchase
        // results go back to the IabHelper; a helper that is not initialised is skipped without
        // error.
        if(requestCode == 101) {
            if(this.purchasingFragment != null && this.purchasingFragment.iabHelper != null) {
                try {
                    this.purchasingFragment.iabHelper.handleActivityResult(resultCode, data);
                }
                catch(IabHelper.NotInitialisedException notInitialised) {}
            }
        }
        else if(requestCode == 102) {
            // Only RESULT_ACTION_SYNC from the account forms triggers a non-forced list refresh.
            if(resultCode == AuthenticatedFenmezoActivity.RESULT_ACTION_SYNC) {
                this.refreshPublications(false);
            }
        }
        else if(requestCode == 103) {
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Registering in onResume pairs with unregistering in onPause, so download-complete broadcasts
     * are handled only while the activity is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.registerReceiver(this.downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        long threshold;
        // An empty list is refreshed after 5 minutes (300000 ms) and a populated one after an hour
        // (3600000 ms); for example, with an empty list last fetched 10 minutes ago, 600000 >
        // 300000 and a refresh starts.
        if(this.adapter.getCount() == 0) {
            threshold = 300000L;
        }
        else {
            threshold = 3600000L;
        }
        final SharedPreferences prefs = this.getSharedPreferences("reader", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long relativeTime = now - prefs.getLong("publist-retrieved", 0);
        // A negative difference means the stored time is in the future, for example after the
        // clock was set back, and it also forces a refresh. A missing key reads as 0, which makes
        // the gap huge and forces the first refresh.
        if(relativeTime < 0 || relativeTime > threshold) {
            this.refreshPublications(false);
        }
        now = System.currentTimeMillis();
        relativeTime = now - prefs.getLong("tracking-full-sync", 0);
        // A full sync runs when more than 24 hours (86400000 ms) have passed since the last one;
        // only otherwise is the partial sync checked, so at most one of the two starts per resume.
        if(relativeTime < 0 || relativeTime > 86400000L) {
            ReaderUtils.startGlobalSync(true);
            ReaderUtils.recordSyncTime(this, true);
        }
        else {
            relativeTime = now - prefs.getLong("tracking-part-sync", 0);
            // Partial syncs use the same one-hour window, measured from their own
            // "tracking-part-sync" timestamp; recordSyncTime is passed the same flag so the
            // matching timestamp is updated.
            if(relativeTime < 0 || relativeTime > 3600000L) {
                ReaderUtils.startGlobalSync(false);
                ReaderUtils.recordSyncTime(this, false);
            }
        }
        // Downloads that the repository still lists as pending are handed to the retained
        // extraction fragment again, so work interrupted while the activity was away is resumed.
        for(Long downloadId : ModuleRepository.getPendingDownloadIds()) {
            this.extractionFragment.startExtraction(downloadId);
        }
    }

    /**
     * Confirmation dialog that refreshes a set of publications; it must be shown from a
     * PublicationListActivity, because onConfirm casts the activity, and its extras must carry a
     * "pubcodes" list.
     */
    public static class PublicationFetchFragment extends BaseConfirmDialogFragment {
        @Override
        public void onConfirm(Activity activity) {
            // The shared changed flag is set before any refresh starts; each listed code is
            // refreshed on its own, and then the whole list is refreshed without forcing.
            ExtractionFlags.changed = true;
            PublicationListActivity plActivity = (PublicationListActivity)activity;
            Bundle extras = this.getExtras();
            List<String> pubcodes = extras.getStringArrayList("pubcodes");
            for(String pubcode : pubcodes) {
                ReaderUtils.refreshPublication(pubcode);
            }
            plActivity.refreshPublications(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is ignored so a pause without a matching registration does not
            // crash.
            this.unregisterReceiver(this.downloadReceiver);
        }
        catch(IllegalArgumentException ignore) {}
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the adapter cache when the activity is no longer visible means cached row data
        // is rebuilt on the next display.
        this.adapter.cache.clear();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	    // The adapter takes each newly loaded cursor; onLoaderReset does nothing, so the adapter
	    // keeps its last cursor when the loader is reset.
	    this.adapter.setCursor(cursor);
	    return;
    }

    /**
     * Maps a list position to its publication code through the adapter; the position must be a
     * valid row.
     */
    public static String getPublicationCode(PublicationListActivity activity, int position) {
        Publication p = (Publication)activity.adapter.getItem(position);
        return p.code;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sorting by sort title and then by code gives rows with the same sort title a fixed
        // order, so the list does not reshuffle between loads.
        String select = ModuleRepository.getSelection() + " ORDER BY " + ModuleRepository.PublicationColumn.SORT_TITLE + " ASC, " + ModuleRepository.PublicationColumn.CODE + " ASC";
        return ModuleRepository.getDatabase().query(select, null);
    }

    /**
     * Handles a row's action button: it starts a download when the record allows one, or otherwise
     * tries a purchase. Unknown codes are ignored.
     */
    @Override
    public void onPublicationAction(String publistCode) {
        Publication p = ModuleRepository.find(publistCode);
        if(p == null) {
            return;
        }
        if(p.canDownload()) {
            // Re-downloading over existing data drops the cached module info for this code and
            // raises the shared changed flag, so stale details are not reused after extraction.
            if(p.downloadState != 0) {
                ModuleInfo.cache.remove(publistCode);
                ExtractionFlags.changed = true;
            }
            this.startDownload(p);
        }
        else if(p.status != 10) {
            // Purchases are tried only for records whose status is not 10 and only while a
            // purchasing fragment with an IabHelper and an attached activity exists.
            PurchasingFragment purchasing = this.purchasingFragment;
            if(purchasing != null) {
                String code = p.code;
                if(purchasing.iabHelper != null) {
                    FragmentActivity activity = purchasing.getActivity();
                    if(activity != null) {
                        // The record is read again by code, and the purchase flow starts only when
                        // its current status is 13; busy or uninitialised helper errors are
                        // ignored without feedback.
                        Publication current = ModuleRepository.find(code);
                        if(current != null && current.status == 13) {
                            try {
                                // Request code 101 sends the purchase result back through
                                // onActivityResult to the same helper, and
                                // PurchaseFinishedListener is given the publication code.
                                purchasing.iabHelper.launchPurchaseFlow(activity, current.sku, 101, new PurchaseFinishedListener(purchasing, code), "");
                            }
                            catch(IabHelper.BusyException | IabHelper.NotInitialisedException ignore) {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts downloading a publication's archive into the app's external files directory as
     * "<code>.zip" and records the new download state first.
     */
    public final void startDownload(Publication publication) {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, "Can't write to external storage", Toast.LENGTH_LONG).show();
            return;
        }
        // The target file is named from the publication code, so a later download of the same
        // publication writes to the same path; the old archive is removed before the state is
        // checked.
        File dest = new File(this.getExternalFilesDir(null), publication.code + ".zip");
        if(dest.exists() && !dest.delete()) {
            String msg = "Failed to remove existing " + dest;
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        // Only state 0 (moved to 4) and state 5 (moved to 8) lead to a download; any other state
        // returns before the repository is updated or a task is started.
        switch(publication.downloadState) {
        case 0:
            publication.downloadState = 4;
            break;
        case 5:
            publication.downloadState = 8;
            break;
        default:
            return;
        }
        // The new state is stored before the task runs, so the list and later calls already see
        // the publication as downloading.
        ModuleRepository.update(publication);
        PublicationListActivity.DownloadCallback callback = new DownloadCallback(publication.code);
        DownloadTask downloadTask = new DownloadTask(publication.code, publication.availableVersion, publication.title, Uri.fromFile(dest), callback);
        downloadTask.executeOnExecutor(ReaderUtils.getExecutor());
    }

    /**
     * Carries the code of the publication whose download was started in startDownload, so the
     * download task can report against that publication.
     */
    public class DownloadCallback implements DownloadListener {
        public final String publicationCode;

        public DownloadCallback(String publicationCode) {
            this.publicationCode = publicationCode;
        }
    }

    /**
     * Refreshes the publication list, either from modules on disk or from the server; forceUpdate
     * only reaches SyncResultListener as its fullSync flag.
     */
    public void refreshPublications(boolean forceUpdate) {
        // The retrieval time is written before the work starts, so onResume's threshold check
        // counts from this attempt even if the fetch later fails.
        this.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putLong("publist-retrieved", System.currentTimeMillis()).apply();
        // When refreshLogin returns true but the user is not logged in, the list is built from
        // disk instead of the server.
        if(ReaderUtils.refreshLogin(this) && !ReaderUtils.isLoggedIn(this)) {
            // register the modules already present on the device
            File modulesDir = ModuleStorage.getModulesDirectory(this);
            // A missing modules directory is treated as having no entries, so the loop below
            // simply does nothing.
            String modulePaths[] = modulesDir.isDirectory() ? modulesDir.list() : new String[0];
            Map<String, Publication> localPublications = ModuleRepository.loadAll();
            for(String id : modulePaths) {
                // "info.db" is skipped, and directories that already have a repository record are
                // left alone, so repeated refreshes do not insert duplicates.
                if(!id.equals("info.db") && !localPublications.containsKey(id)) {
                    ModuleStorage storage = new ModuleStorage(this, id);
                    ModuleInfo info = ModuleInfo.read(storage);
                    String sortTitle;
                    if(info.subtitle == null) {
                        sortTitle = info.title;
                    }
                    else {
                        sortTitle = String.format("%s\u001f%s", info.title, info.subtitle);
                    }
                    // Module info that reads back with the code "error" is skipped, so unreadable
                    // modules get no record; readable ones are inserted with status 10 and
                    // download state 3.
                    if(!"error".equals(info.code)) {
                        Publication p = new Publication(-1L, info.code, info.title, info.subtitle, info.details, 1, 1, -1L, 3, -1, -1, null, null, 10, null, 0, 0, 0, sortTitle, 0, false, 0, null);
                        ModuleRepository.insert(p);
                    }
                }
            }
        }
        else {
            // The server path hands the billing flag to the fetch task and runs it on the shared
            // executor; results come back through SyncResultListener.
            ServerListener serverListener = new SyncResultListener(forceUpdate, this.purchasingFragment);
            PublicationFetchTask fetchTask = new PublicationFetchTask(this.billingAvailable, serverListener);
            fetchTask.executeOnExecutor(ReaderUtils.getExecutor());
        }
    }

    /**
     * Receives the server's publication list and brings the local repository into line with it;
     * fullSync is the forceUpdate value given to refreshPublications.
     */
    public class SyncResultListener implements ServerListener {
        public final boolean fullSync;
        public final PurchasingFragment purchaser;

        public SyncResultListener(boolean fullSync, PurchasingFragment purchaser) {
            this.fullSync = fullSync;
            this.purchaser = purchaser;
        }
        
        /**
         * Loads a snapshot of local records once, so each server entry is matched against the
         * state before this pass; entries with no local record get null and are inserted by
         * applyServerStatus.
         */
        public void onPublicationsReceived(List<PublicationInfo> serverData) {
            Map<String, Publication> localPublications = ModuleRepository.loadAll();
            Set<String> serverPublicationCodes = new HashSet<String>();
            for(PublicationInfo serverDatum : serverData) {
                String code = serverDatum.code;
                Publication p = localPublications.get(code);
                applyServerStatus(p, serverDatum, false);
                
                serverPublicationCodes.add(serverDatum.code);
            }
            // Local records whose codes are absent from the server list are passed to
            // markUnavailable, which deletes undownloaded ones and marks the rest with status 17.
            for(String localPublicationCode : localPublications.keySet()) {
                if(serverPublicationCodes.contains(localPublicationCode)) {
                    continue;
                }
                Publication p = localPublications.get(localPublicationCode);
                markUnavailable(p);
            }
            final SharedPreferences prefs = PublicationListActivity.this.getSharedPreferences("reader", Context.MODE_PRIVATE);
            // A pending soft-reset cleanup is done only after the repository reflects the server
            // list, because scanInstalledModules keeps only modules whose record has status 10.
            boolean needsCleanup = prefs.getBoolean("needs-soft-reset-cleanup", false);
            if(needsCleanup) {
                PublicationListActivity.this.scanInstalledModules();
            }
            // The purchasing fragment is told last, after all records are updated, and is given
            // the fullSync flag.
            if(purchaser != null) {
                purchaser.onPublicationsRefreshed(fullSync);
            }
        }
        
    }
    
    /**
     * Applies one server entry to a local record, or to null when none exists. The checks below
     * are separate ifs, so more than one can apply in turn, but each branch that inserts or
     * deletes returns at once. If no branch returns, the final check either saves the record or
     * marks it unavailable. For example, an entitled and active entry that is not locked, for
     * sale, discontinued or revoked sets status 10 and is then saved.
     */
    public final void applyServerStatus(Publication publication, PublicationInfo serverDatum, boolean forceExtraction) {
        // With forceExtraction the record is inserted or updated with download state 3 and both
        // version fields set to the server version, with progress reset; without it, only the
        // available version moves.
        if(serverDatum.entitled && serverDatum.active) {
            if(publication == null) {
                insertNewPublication(serverDatum, forceExtraction ? 3 : 0, 10);
                return;
            }
            publication.setStatus(10);
            publication.setLockedMessage(null);
            applyPublicationInfo(publication, serverDatum);
            if(forceExtraction) {
                if(publication.installedVersion != serverDatum.version) {
                    publication.installedVersion = serverDatum.version;
                    publication.dirty = true;
                }
                if(publication.availableVersion != serverDatum.version) {
                    publication.availableVersion = serverDatum.version;
                    publication.dirty = true;
                }
                publication.resetProgress();
                publication.setDownloadState(3);
            }
            else {
                publication.setAvailableVersion(serverDatum.version);
            }
        }
        // Locked and active entries take status 18 and keep the server's locked message, which
        // openPublication later shows instead of opening the publication.
        if(serverDatum.locked && serverDatum.active) {
            if(publication == null) {
                insertNewPublication(serverDatum, 0, 18);
                return;
            }
            publication.setStatus(18);
            publication.setLockedMessage(serverDatum.lockedMessage);
            applyPublicationInfo(publication, serverDatum);
        }
        // A locked, inactive entry is dropped if it was never downloaded; otherwise it is kept
        // with status 18 and an available version of 0, so no new download is offered.
        if(serverDatum.locked && !serverDatum.active) {
            if(publication == null) {
                return;
            }
            // Download state 0 here and in later branches means nothing is on disk, so the record
            // is deleted outright rather than kept.
            if(publication.downloadState == 0) {
                ModuleRepository.delete(publication.code);
                return;
            }
            publication.setStatus(18);
            publication.setLockedMessage(serverDatum.lockedMessage);
            publication.setAvailableVersion(0);
            applyPublicationInfo(publication, serverDatum);
        }
        // Entries with an active offer show the offer text, and records in status 10, 17, 12 or 18
        // are moved to 11; records in any other status keep their status.
        if(serverDatum.forSale && serverDatum.hasOffer && serverDatum.active) {
            if(publication == null) {
                insertNewPublication(serverDatum, 0, 11);
                return;
            }
            publication.setOfferText(serverDatum.offerText);
            // For example, a locked record in status 18 that now has an active offer becomes 11
            // and loses its locked message.
            if(publication.status == 10 || publication.status == 17 || publication.status == 12 || publication.status == 18) {
                publication.setStatus(11);
                publication.setLockedMessage(null);
            }
            applyPublicationInfo(publication, serverDatum);
        }
        // For discontinued entries with an active offer, undownloaded records are treated like a
        // sale offer; downloaded ones become status 17 with no available version.
        if(serverDatum.discontinued && serverDatum.hasOffer && serverDatum.active) {
            if(publication == null) {
                insertNewPublication(serverDatum, 0, 11);
                return;
            }
            int downloadState = publication.downloadState;
            if(downloadState == 0) {
                publication.setOfferText(serverDatum.offerText);
                if(publication.status == 10 || publication.status == 17 || publication.status == 12 || publication.status == 18) {
                    publication.setStatus(11);
                    publication.setLockedMessage(null);
                }
                applyPublicationInfo(publication, serverDatum);
            }
            else {
                // States 3 and 5 are saved at once and refreshed through ReaderUtils, returning
                // before the final check can change them again.
                if(downloadState == 3 || downloadState == 5) {
                    publication.setAvailableVersion(0);
                    publication.setStatus(17);
                    publication.setLockedMessage(null);
                    publication.save();
                    ReaderUtils.refreshPublication(publication.code);
                    return;
                }
                publication.setStatus(17);
                publication.setLockedMessage(null);
                publication.setAvailableVersion(0);
            }
        }
        // Discontinued entries without an active offer are deleted if never downloaded; otherwise
        // they become status 17 with available version 0, and records in state 3 or 5 are saved
        // and refreshed at once.
        if(serverDatum.discontinued && (!serverDatum.hasOffer || !serverDatum.active)) {
            if(publication == null) {
                return;
            }
            if(publication.downloadState == 0) {
                ModuleRepository.delete(publication.code);
                return;
            }
            publication.setStatus(17);
            publication.setLockedMessage(null);
            publication.setAvailableVersion(0);
            int downloadState = publication.downloadState;
            if(downloadState == 3 || downloadState == 5) {
                publication.save();
                ReaderUtils.refreshPublication(publication.code);
                return;
            }
        }
        // The record is saved when it is not revoked, is not entitled-but-inactive, and is either
        // not for sale or has an active offer; for example, an entitled but inactive entry fails
        // the second test and falls through to markUnavailable.
        if(publication != null && !serverDatum.revoked && (!serverDatum.entitled || serverDatum.active) && (!serverDatum.forSale || (serverDatum.hasOffer && serverDatum.active))) {
            publication.save();
            return;
        }
        if(publication == null) {
            return;
        }
        markUnavailable(publication);
    }

    /**
     * Marks a publication as unavailable, or deletes its record when it has not been downloaded.
     * @param publication
     */
    public static void markUnavailable(Publication publication) {
        // State 0 means nothing was downloaded, so the record is removed instead of being kept as
        // unavailable.
        if(publication.downloadState == 0) {
            ModuleRepository.delete(publication.code);
        }
        else {
            boolean hasChanged = false;
            if(publication.status != 17) {
                publication.setStatus(17);
                hasChanged = true;
            }
            if(publication.availableVersion != 0) {
                publication.availableVersion = 0;
                hasChanged = true;
            }
            // The record is written only when the status or the available version actually
            // changed, so repeated passes over the same record cause no writes.
            if(hasChanged) {
                ModuleRepository.update(publication);
            }
        }
    }

    /**
     * Offer and lock texts are copied only when their server flags are set.
     */
    public static void insertNewPublication(PublicationInfo serverDatum,
            int downloadState, int status) {
        // Both texts stay null unless their flag is set, so an entry that is neither offered nor
        // locked gets no text.
        String lockText = null, unlockText = null;
        if(serverDatum.hasOffer) {
            unlockText = serverDatum.offerText;
        }
        if(serverDatum.locked) {
            lockText = serverDatum.lockedMessage;
        }
        // New records take the server's version, sort title and long description, together with
        // the caller's download state and status; the id is given as -1.
        Publication p = new Publication(-1L, serverDatum.code, serverDatum.title, serverDatum.subtitle,
                serverDatum.details, 0, serverDatum.version, -1L, downloadState, -1, -1, unlockText, null,
                status, serverDatum.longDescription, 0, 0, 0, serverDatum.sortTitle, 0, false, 0, lockText);
        ModuleRepository.insert(p);
    }

    /**
     * Copies the server's display text onto the record and sets dirty only for fields that differ.
     * TextUtils.equals treats two nulls as equal, so unchanged null fields cause no write.
     */
    public final void applyPublicationInfo(Publication p, PublicationInfo serverDatum) {
        if(!TextUtils.equals(p.title, serverDatum.title)) {
            p.title = serverDatum.title;
            p.dirty = true;
        }
        if(!TextUtils.equals(p.subtitle, serverDatum.subtitle)) {
            p.subtitle = serverDatum.subtitle;
            p.dirty = true;
        }
        if(!TextUtils.equals(p.sortTitle, serverDatum.sortTitle)) {
            p.sortTitle = serverDatum.sortTitle;
            p.dirty = true;
        }
        if(!TextUtils.equals(p.details, serverDatum.details)) {
            p.details = serverDatum.details;
            p.dirty = true;
        }
        if(!TextUtils.equals(p.longDescription, serverDatum.longDescription)) {
            p.longDescription = serverDatum.longDescription;
            p.dirty = true;
        }
    }

    /**
     * Status 18 shows the locked message in place of any content. Download states 3 and 5 open the
     * reader, and other states show the long description if there is one; otherwise nothing
     * happens.
     */
    public final void openPublication(Publication publication) {
        if(publication.status == 18) {
            MessageDialogFragment.showMessage(this, publication.title, publication.lockedMessage);
        }
        else {
            int state = publication.downloadState;
            if(state != 3 && state != 5) {
                if(publication.longDescription != null) {
                    this.startActivity(new Intent(this.getApplicationContext(), PublicationLongDescriptionActivity.class)
                            .putExtra("pubentity", publication));
                }
            }
            else {
                Intent intent = new Intent(this.getApplicationContext(), ReaderActivity.class)
                        .putExtra("fs_publication_code", publication.code);
                // The last page read is kept in per-publication preferences named "pub.<code>";
                // when none is stored the reader starts without a page id.
                String pageId = this.getApplicationContext().getSharedPreferences("pub." + publication.code, Context.MODE_PRIVATE)
                        .getString("current_page", null);
                if(pageId != null) {
                    intent.putExtra("page_id", pageId);
                }
                this.startActivityForResult(intent, 103);
            }
        }
    }

    /**
     * Reconciles module directories on disk with the repository after a soft reset. It keeps only
     * catalogued modules whose record has status 10 and whose version on disk is readable and not
     * newer than the available version.
     */
    public final void scanInstalledModules() {
        // The module info cache is cleared first, so each ModuleInfo.read below reads from disk
        // rather than from a cached entry.
        ModuleInfo.cache.clear();
        File baseDir = ModuleStorage.getModulesDirectory(this);
        List<ModuleStorage> cataloguedStorage = new ArrayList<ModuleStorage>();
        // File.list returns null when the directory is missing or cannot be read; that case
        // becomes an empty array, so the scan finishes and still clears the cleanup flag.
        String ids[] = baseDir.list();
        if(ids == null) {
            ids = new String[0];
        }
        for(String id : ids) {
            ModuleStorage storage = new ModuleStorage(this, id);
            if(ModuleStorage.isCatalogued(this, storage.getDirectory())) {
                cataloguedStorage.add(storage);
            }
        }
        for(ModuleStorage storage : cataloguedStorage) {
            Publication p = ModuleRepository.find(storage.code);
            // Catalogued modules with no record, or whose record is not in status 10, are deleted
            // from disk.
            if(p == null || p.status != 10) {
                ReaderUtils.deleteRecursively(storage.getDirectory());
                continue;
            }
            ModuleInfo info = ModuleInfo.read(storage);
            // A module whose info reads as "error", or whose version is above the record's
            // available version, is removed; for example, version 5 on disk against available
            // version 4 is deleted.
            if("error".equals(info.code) || info.version > p.availableVersion) {
                ReaderUtils.deleteRecursively(storage.getDirectory());
                continue;
            }
            // Surviving modules are marked as downloaded in state 3 with the version found on
            // disk, and their progress is reset before the save.
            p.setDownloadState(3);
            int diskVersion = info.version;
            if(p.installedVersion != diskVersion) {
                p.installedVersion = diskVersion;
                p.dirty = true;
            }
            p.resetProgress();
            p.save();
        }
        // The flag is cleared only after every module has been handled, so SyncResultListener does
        // not run the scan again on later syncs.
        ReaderUtils.setNeedsSoftResetCleanup(this, false);
    }

    /**
     * The static wrappers from here on let other classes reach this activity's members and
     * operations by passing the activity in.
     */
    public static void triggerModuleScan(PublicationListActivity activity) {
        activity.scanInstalledModules();
    }

    public static void showPublication(PublicationListActivity activity, Publication publication) {
        activity.openPublication(publication);
    }

    public static void updateFromServer(PublicationListActivity activity, Publication publication, PublicationInfo serverDatum, boolean forceExtraction) {
        activity.applyServerStatus(publication, serverDatum, forceExtraction);
    }

    public static int getSelectedCount(PublicationListActivity activity) {
        return activity.selectedCount;
    }

    /**
     * Stores the given count and returns the same value.
     */
    public static int setSelectedCount(PublicationListActivity activity, int selectedCount) {
        activity.selectedCount = selectedCount;
        return selectedCount;
    }

    public static void requestDownload(PublicationListActivity activity, Publication publication) {
        activity.startDownload(publication);
    }

    /**
     * Returns the count as it was before the increment, because it uses post-increment.
     */
    public static int incrementSelectedCount(PublicationListActivity activity) {
        return activity.selectedCount++;
    }

    /**
     * Returns the count as it was before the decrement, for the same reason.
     */
    public static int decrementSelectedCount(PublicationListActivity activity) {
        return activity.selectedCount--;
    }

    public static PublicationAdapter getAdapter(PublicationListActivity activity) {
        return activity.adapter;
    }

    public static ExtractionFragment getExtractionFragment(PublicationListActivity activity) {
        return activity.extractionFragment;
    }

}
