/*
 * Tests StoredTexts: saving a text per publication and key, replacing it, looking up values,
 * querying by keys or prefix, and listing unsynced rows. Texts kept in reader preferences are
 * moved into the store the first time the publication loads, with the preference removed and the
 * publication row marked for text sync.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.content.Publication;
import app.reader.util.ReaderUtils;
import stubs.mobapi.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StoredTextsTest {

    @Test
    public void textsAreSavedReplacedAndQueried() throws Exception {
        StandIn.install("history");
        StoredTexts.save("history", "essay.1", "first", true);
        // Saving the same key again replaces the value instead of adding a row.
        StoredTexts.save("history", "essay.1", "second", true);
        // An empty text reads back as null, yet its row still exists, since the prefix query below
        // finds it.
        StoredTexts.save("history", "essay.2", "", false);
        StoredTexts.save("history", "summary", "short", false);
        // The same key under another publication is kept apart from "history".
        StoredTexts.save("songs", "essay.1", "elsewhere", true);

        assertEquals("second", StoredTexts.getValue("history", "essay.1"));
        assertNull(StoredTexts.getValue("history", "essay.2"));
        assertNull(StoredTexts.getValue("history", "missing"));

        List<StoredTexts.StoredTextRow> rows = StoredTexts.queryByKeys("history", new ArrayList<>(Arrays.asList("essay.1", "summary")));
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("essay.1", "essay.2"), keys(StoredTexts.queryKeysWithPrefix("history", "essay.")));

        List<StoredTexts.StoredTextRow> unsynced = StoredTexts.getUnsynced("history");
        // Only a row whose last save passed true is unsynced: "essay.1"; "essay.2" and "summary"
        // were saved with false.
        assertEquals(Arrays.asList("essay.1"), keys(unsynced));
        assertEquals("history", unsynced.get(0).publicationCode);
        assertEquals("second", unsynced.get(0).value);
    }

    @Test
    public void preferenceTextsMoveIntoTheStoreOnceWhenThePublicationLoads() throws Exception {
        SharedPreferences prefs = ReaderUtils.getReaderPrefs(RuntimeEnvironment.getApplication());
        // The preference key "history:rivernotes" ends up in the store under the key
        // "river_notes".
        prefs.edit().putString("history:rivernotes", "The Nile is long").commit();

        Publication pub = StandIn.install("history");
        assertEquals("The Nile is long", StoredTexts.getValue("history", "river_notes"));
        assertEquals(1, StoredTexts.getUnsynced("history").size());
        // The moved text is pending sync but has no updated time.
        assertNull(StoredTexts.getUnsynced("history").get(0).updated);
        assertFalse(prefs.contains("history:rivernotes"));
        assertTrue(ModuleRepository.find("history").hasTextSync);

        // A later load leaves the stored text as it is.
        prefs.edit().putString("history:rivernotes", "changed").commit();
        // Clearing loaded publications forces a fresh load from storage.
        Publication.clearAll();
        Publication.load(pub.storage);
        assertEquals("The Nile is long", StoredTexts.getValue("history", "river_notes"));
    }

    /**
     * Sorted, so comparisons do not depend on the order the queries return.
     */
    static List<String> keys(List<StoredTexts.StoredTextRow> rows) {
        List<String> keys = new ArrayList<>();
        for (StoredTexts.StoredTextRow row : rows) {
            keys.add(row.key);
        }
        Collections.sort(keys);
        return keys;
    }
}
