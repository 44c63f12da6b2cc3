package app.storage;

import app.content.Publication;

/**
 * Test helper: forgets the info.db helper and the publications loaded by an earlier test.
 */
public class StoreFixture {

    public static void reset() {
        if (DataCleaner.helper != null) {
            DataCleaner.helper.close();
        }
        DataCleaner.helper = null;
        Publication.clearAll();
    }
}
