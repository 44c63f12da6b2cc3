/*
 * Provides the developer menu actions for one publication open in a reader activity.
 * handleMenuItem maps a selected menu id to an action: inserting sample notes, pagemarks or
 * progress, posting requests on the event bus, or showing diagnostic dialogs and toasts. The
 * activity and publication passed to the constructor are the shared state that all of these
 * actions read. addFakeNotes and addFakePagemarks write rows through the reader storage helpers,
 * either singly or together from the combined fake-data item. FontDemoDialog is a standalone
 * dialog fragment shown by the font demo item.
 */
package app.reader.dialogs;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import app.content.PageInfo;
import app.content.Publication;
import app.dialog.MessageDialogFragment;
import app.storage.CleanDataRequest;
import app.storage.DataCleaner;
import app.storage.EventBus;
import app.storage.ModuleRepository;
import app.storage.NoteColumn;
import app.storage.Pagemark;
import app.storage.PagemarkColumn;
import app.storage.PerformanceRequest;
import app.storage.ProgressFaker;
import app.reader.util.ReaderUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.educatorsolutions.R;

/**
 * Menu and actions for the development menu.
 */
public class DevelMenu {

    /**
     * Host activity. It supplies the context for toasts and dialogs, the resources for display
     * stats, and the fragment manager used by the dump and font demo items.
     */
    public ReaderActivity activity;
    /**
     * Publication whose code and pages scope the fake-data, cleaning, sync and build-info actions.
     */
    public Publication    publication;

    /** Adds some fake notes for development testing purposes. */
    public final void addFakeNotes() {
        // Two publication codes get a fixed set of notes tied to known page paths. Any other
        // publication gets random sample notes spread over its pages.
        if("sci_rg".equals(publication.code)) {
            // One ContentValues is reused. Each put replaces the earlier value for that column, so
            // a page id stays in force for the notes after it until the next page id is put. These
            // fixed notes set neither a publication code nor a sync flag, unlike the random branch
            // below.
            ContentValues vals = new ContentValues();
            vals.put(NoteColumn.PAGE_ID.columnName, "sci_rg/humans_as_organisms/nervous_system.html");
            vals.put(NoteColumn.NOTE.columnName, "Synapses - a synapse carries CHEMICAL signals between neurones");
            ReaderUtils.insertNote(vals);
            vals.put(NoteColumn.NOTE.columnName, "Reflex action - signal bypasses the brain and goes via the spinal cord so it is faster. The signal THEN goes to the brain.");
            ReaderUtils.insertNote(vals);

            vals.put(NoteColumn.PAGE_ID.columnName, "sci_rg/humans_as_organisms/eye.html");
            vals.put(NoteColumn.NOTE.columnName, "REMEMBER rods and cones. Cones are colour. Rods are dim.");
            ReaderUtils.insertNote(vals);
            vals.put(NoteColumn.NOTE.columnName, "Close objects - lense is fat. Far objects - lense is thin.");
            ReaderUtils.insertNote(vals);
            vals.put(NoteColumn.NOTE.columnName, "Radials make the pupil larger. Circulars make it smaller.");
            ReaderUtils.insertNote(vals);

            vals.put(NoteColumn.PAGE_ID.columnName, "sci_rg/humans_as_organisms/hormones.html");
            vals.put(NoteColumn.NOTE.columnName, "Diabetes means not having enough insulin so blood sugar is too high");
            ReaderUtils.insertNote(vals);
            vals.put(NoteColumn.NOTE.columnName, "I need to practice labelling endocrine organs");
            ReaderUtils.insertNote(vals);

            vals.put(NoteColumn.PAGE_ID.columnName, "sci_rg/humans_as_organisms/menstrual_cycle.html");
            vals.put(NoteColumn.NOTE.columnName, "I don't understand what the corpus luteum is - ask teacher");
            ReaderUtils.insertNote(vals);
            vals.put(NoteColumn.NOTE.columnName, "Oestrogen thickens the lining - replaced by progesterone which maintains the lining ");
            ReaderUtils.insertNote(vals);
        } else if("mytext".equals(publication.code)) {
            ContentValues vals = new ContentValues();
            vals.put(NoteColumn.PAGE_ID.columnName, "mytext/man_couldnt_lose/man_couldnt_lose.html");
            vals.put(NoteColumn.NOTE.columnName, "Ask teacher what 'eerie' means. Still don't understand.");
            ReaderUtils.insertNote(vals);
        } else {
            Random random = new Random();

            ArrayList<String> sampleNotes = new ArrayList<>();
            sampleNotes.add("This is a sample note of a shortish length.");
            sampleNotes.add("I would like to find out more about this subject but who has the relevant resources?");
            sampleNotes.add("Well isn't this an uninteresting topic. Maybe I should give up and become a geologist instead.");
            sampleNotes.add("What should I have for tea? Burger and chips? Oooh perhaps I could get one of those yummy chocolate cakes from across the road.");
            sampleNotes.add("Gah. I'm just not getting this at all.");

            List<PageInfo.Page> pages = publication.pages;
            for (PageInfo.Page page : pages) {
                // The bound is drawn again on every pass.
                for (int i = 0; i < random.nextInt(3); ++i) {
                    ContentValues vals = new ContentValues();
                    vals.put(NoteColumn.PUBLICATION_CODE.columnName, publication.code);
                    vals.put(NoteColumn.PAGE_ID.columnName, page.id);
                    // Each note picks one of the five sample texts by a uniform index in [0, 5).
                    vals.put(NoteColumn.NOTE.columnName, sampleNotes.get(random.nextInt(sampleNotes.size())));
                    // Only the random notes set NEEDS_SYNC to 1; the fixed-set notes above leave
                    // that column unset.
                    vals.put(NoteColumn.NEEDS_SYNC.columnName, 1);
                    ReaderUtils.insertNote(vals);
                }
            }
        }
    }

    /** Adds some fake page-marks for development testing purposes. */
    public final void addFakePagemarks() {
        Random random = new Random();

        List<PageInfo.Page> pages = publication.pages;
        for(PageInfo.Page page : pages) {
            // The bound is drawn again on every pass.
            for (int i = 0; i < random.nextInt(5); ++i) {
                ContentValues values = new ContentValues();
                values.put(PagemarkColumn.PUBLICATION_CODE.columnName, publication.code);
                values.put(PagemarkColumn.PAGE_ID.columnName, page.id);
                // The mark is stored as a random ordinal in [0, number of Pagemark constants).
                // This is the same ordinal form that PageMarkDialog reads back through
                // Pagemark.fromOrdinal.
                values.put(PagemarkColumn.MARK.columnName, random.nextInt(Pagemark.values().length));

                // Rows go straight into the "pagemarks" table of the pagemark store, rather than
                // through a helper as notes do with insertNote.
                ReaderUtils.pagemarkStore().insert("pagemarks", values);
            }
        }
    }

    /**
     * Dispatches one developer menu item by its resource id. Ids not listed fall to the default
     * case and do nothing. The controller is used only by the hide-self item.
     */
    public void handleMenuItem(int itemId, MenuController controller) {
        Context context = activity;

        Toast toast;
        switch (itemId) {

        // Runs note, pagemark and progress faking in that order, then posts a PerformanceRequest
        // for this publication. Together these cover the same steps as the separate items below.
        case R.id.reader_devel_menu_debug_add_all_fake_data:
            addFakeNotes();
            addFakePagemarks();
            ProgressFaker.addFakeProgress(publication);
            EventBus.getInstance().post(new PerformanceRequest(publication));
            break;
        case R.id.reader_devel_menu_add_fake_performance:
            EventBus.getInstance().post(new PerformanceRequest(publication));
            break;
        case R.id.reader_devel_menu_dump_fragment_manager:
            // Dumps fragment-manager state with an empty prefix to an auto-flushing writer on
            // System.out. On Android, System.out output is routed to logcat, which is where the
            // toast sends the developer.
            activity.getSupportFragmentManager().dump("", null,
                    new PrintWriter(System.out, true), null);
            Toast.makeText(activity, "See logcat for fragment-manager debug info", Toast.LENGTH_SHORT).show();
            break;
        case R.id.reader_devel_menu_font_demo: {
            FontDemoDialog dialog = new FontDemoDialog();
            dialog.show(activity.getSupportFragmentManager(), "fontdemo");
            break;
        }
        case R.id.reader_devel_menu_hide_self:
            // Sets the controller flag, then rebuilds the menu so the developer items disappear at
            // once. A Toolbar menu is repopulated directly; otherwise invalidateOptionsMenu makes
            // the activity rebuild its options menu.
            controller.develMenuHidden = true;
            // Re-populate the menu.
            if (controller.menuView instanceof Toolbar) {
                controller.populateMenu(((Toolbar) (controller.menuView)).getMenu());
            } else {
                controller.activity.invalidateOptionsMenu();
            }
            break;
        case R.id.reader_devel_menu_add_fake_notes:
            addFakeNotes();
            break;
        case R.id.reader_devel_menu_clean_publication_data:
            // Hands a CleanDataRequest for this publication to the DataCleaner singleton. The
            // toast text appends the code, e.g. "Cleaned publication data for mytext".
            DataCleaner.getInstance().submit(new CleanDataRequest(publication));
            toast = Toast.makeText(context,
                    new StringBuilder("Cleaned publication data for ").append(publication.code).toString(), Toast.LENGTH_SHORT);
            toast.show();
            break;
        case R.id.reader_devel_menu_add_fake_pagemarks:
            addFakePagemarks();
            break;
        case R.id.reader_devel_menu_sync_tracking_data:
            ReaderUtils.startPublicationSync(publication, true);
            toast = Toast.makeText(context,
                    new StringBuilder("Requested tracking-data sync for ").append(publication.code).toString(), Toast.LENGTH_SHORT);
            toast.show();
            break;
        case R.id.reader_devel_menu_add_fake_progress:
            ProgressFaker.addFakeProgress(publication);
            break;
        case R.id.reader_devel_menu_show_buildinfo:
            // Starts from ReaderUtils' debug text and appends three items: the publication code,
            // the version of the module registered under that code, and the publication's revision
            // info, separated by newlines.
            String info = ReaderUtils.buildDebugInfo(activity);
            info += "Publication code: " + publication.code + "\n"
                    + "Module version: " +
                    ModuleRepository.getModule(publication.code).version +  "\n\n"
                    + "Module revision info: \n" + publication.revisionInfo;
            MessageDialogFragment.showMessage(activity, "Build info", info);
            break;
        case R.id.reader_devel_menu_show_current_page:
            // Reports the chapter id, chunk id and page number of the page the activity returns as
            // current.
            PageInfo.Page page = activity.getCurrentPage();
            MessageDialogFragment.showMessage(activity, "Current page",
                    new StringBuilder("chapter: ").append(page.chapter.id)
                    .append("\nchunk: ").append(page.chunk.id)
                    .append("\npage: ").append(page.number).toString());
            break;
        case R.id.reader_devel_menu_copy_db:
            // exportDatabase returns the destination path on success or null on failure, and the
            // null case picks the failure toast.
            String dest = ReaderUtils.exportDatabase(context);
            toast = (dest != null) ?
                    Toast.makeText(activity, "Exported database to " + dest, Toast.LENGTH_SHORT) :
                    Toast.makeText(activity, "Failed to exported database", Toast.LENGTH_SHORT);
            toast.show();
            break;
        case R.id.reader_devel_menu_show_display_stats:
            String response = "";
            // Pixel sizes come from DisplayMetrics and dp sizes from Configuration, so both units
            // appear side by side.
            Resources res = activity.getResources();
            response += "Screen width: " + res.getDisplayMetrics().widthPixels + "\n"
                    +   "Screen Height: " + res.getDisplayMetrics().heightPixels + "\n"
                    +   "Width (dp): " + res.getConfiguration().screenWidthDp + "\n"
                    +   "Height (dp): " + res.getConfiguration().screenHeightDp + "\n";

            // screenLayout packs several fields into one int. SCREENLAYOUT_SIZE_MASK keeps only
            // the size bits, and LONG_MASK below keeps only the long bits. Example: size LARGE
            // with long YES yields "large long". A size outside the four cases prints its raw
            // masked number.
            int layout = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            String layoutDescr;
            switch(layout) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    layoutDescr = "small";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    layoutDescr = "normal";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    layoutDescr = "large";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    layoutDescr = "xlarge";
                    break;
                default:
                    layoutDescr = "size unknown(" + layout + ")";
            }

            layout = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
            switch(layout) {
                case Configuration.SCREENLAYOUT_LONG_YES:
                    layoutDescr += " long";
                    break;
                case Configuration.SCREENLAYOUT_LONG_NO:
                    layoutDescr += " notlong";
                    break;
                default:
                    layoutDescr += " longness unknown (" + layout + ")";
            }

            response += "Layout: " + layoutDescr + "\n";
            response += "Font scale: " + res.getConfiguration().fontScale + "\n";

            // Only six exact density constants are named. Any other dpi, such as 420, falls to
            // "(unknown)" even though it lies between the xhigh and xxhigh values.
            int densityDpi =  res.getDisplayMetrics().densityDpi;
            String densityGroupDescr;
            switch (densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:
                    densityGroupDescr = "(medium)";
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    densityGroupDescr = "(low)";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    densityGroupDescr = "(xxhigh)";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    densityGroupDescr = "(xhigh)";
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    densityGroupDescr = "(high)";
                    break;
                case DisplayMetrics.DENSITY_TV:
                    densityGroupDescr = "(tv)";
                    break;
                default:
                    densityGroupDescr = "(unknown)";
            }
            response += "Density DPI: " + densityDpi + " " + densityGroupDescr + "\n";
            // The grade offset is appended last, with no trailing newline.
            response += "Grade offset: " + ReaderUtils.getGradeOffset(activity);

            // Show all screen-related metrics in a single info package.
            MessageDialogFragment.showMessage(activity, "Display stats", response);
            break;
        case R.id.reader_devel_menu_enable_webview_inspector:
            // setWebContentsDebuggingEnabled exists only from API 19 (KitKat), so older devices
            // get an explanatory toast instead of the call. Once enabled, debugging applies to
            // every WebView in the app process.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
                toast = Toast.makeText(context, "WebView inspector enabled", Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(context, "WebView inspector requires Android 4.4 or above", Toast.LENGTH_LONG);
            }
            toast.show();
            break;

        default:
            break;
        }
    }


    /**
     * Both references are kept for the menu's lifetime. handleMenuItem and the fake-data methods
     * read them without null checks.
     */
    public DevelMenu(ReaderActivity reader, Publication pub) {
        activity = reader;
        publication = pub;
    }

    /** Simple font demo dialog. */
    public static class FontDemoDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            // Inflates with no parent because setView below places the layout inside the dialog's
            // own content area.
            View layout = getActivity().getLayoutInflater()
                    .inflate(R.layout.reader_devel_font_demo, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle("Fonts");
            builder.setView(layout);
            return builder.create();
        }
    }

}
