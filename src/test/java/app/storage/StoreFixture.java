package app.storage;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import app.content.ModuleStorage;
import app.content.Publication;
import app.content.SampleModules;

/**
 * Test helper: the "history" sample installed with its row in the publications table.
 */
public class StoreFixture {

    /** Forgets the info.db helper and the publications loaded by an earlier test. */
    public static void reset() {
        if (DataCleaner.helper != null) {
            DataCleaner.helper.close();
        }
        DataCleaner.helper = null;
        Publication.clearAll();
    }

    /**
     * Installs the sample, inserts its row and loads it afresh (which migrates its texts).
     */
    public static Publication history() throws IOException {
        Publication.clearAll();
        Context context = RuntimeEnvironment.getApplication();
        ModuleStorage storage = SampleModules.install(context, "history");
        ModuleRepository.insert(new ModuleRepository.Publication(-1L, "history", "Landscapes", null, null, 2, 2,
                -1L, 3, 0, 0, null, null, 10, null, 0, 0, 0, "Landscapes", 0, false, 0, null));
        return Publication.load(storage);
    }
}
