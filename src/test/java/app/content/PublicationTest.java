/*
 * Robolectric tests of loading a publication from a module that SampleModules copies into app
 * storage. They check the chapter, section and page tree built from both part files, lookups by id
 * and by index and how those fail, the fallbacks of ReaderUtils.resolvePage, and the cache kept
 * per code. tearDown clears that cache, so no test sees a publication loaded by another.
 */
package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import app.base.ModuleInfo;
import app.reader.util.ReaderUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublicationTest {
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Publication.clearAll();
    }

    @Test
    public void loadsChaptersSectionsAndPagesOfBothParts() throws Exception {
        Publication pub = Publication.load(SampleModules.install(context, "history"));
        assertEquals("history", pub.code);
        assertEquals("Rivers and mountains", pub.subtitle);
        assertEquals(101, pub.titleMode);
        assertEquals(2, pub.chapters.size());
        PageInfo rivers = pub.findChapter("c1");
        assertEquals(2, rivers.sections.size());
        assertEquals("c1/s2", rivers.sections.get(1).id);
        assertEquals(5, pub.pages.size());

        PageInfo.Page page = pub.findPage("c1/s2/p1");
        assertEquals("The sea", page.title);
        assertSame(rivers, page.chapter);
        // The page number is one-based while pageAt and indexOf are zero-based, so the same page
        // has number 3 and index 2.
        assertEquals(3, page.number);
        assertEquals("c1/s2/p1.html", page.getUrl());
        assertSame(page, pub.pageAt(2));
        assertEquals(2, pub.indexOf(page));
        assertSame(pub.findChapter("c2"), pub.pageAt(3).chapter);
        assertEquals("river_notes", pub.texts.get(0).key);
        assertEquals("rivernotes", pub.texts.get(0).prefKey);

        expectMissing(pub, "c1/s1/p9");
        try {
            // With five pages the valid indexes are 0 to 4, and index 5 must throw
            // PageNotFoundException rather than some other error.
            pub.pageAt(5);
            fail();
        } catch (Publication.PageNotFoundException expected) {
        }
        try {
            pub.findChapter("c3");
            fail();
        } catch (Publication.PageNotFoundException expected) {
        }
        // A page that belongs to another publication is not found among the films pages, and
        // indexOf gives -1 instead of throwing.
        assertEquals(-1, Publication.load(SampleModules.install(context, "films")).indexOf(page));
    }

    @Test
    public void partOneAloneHasOnlyItsChapters() throws Exception {
        ModuleStorage storage = SampleModules.install(context, "history");
        // Deleting part2.json leaves only the first part. This shows that the second chapter and
        // two of the five pages come from that file.
        new File(storage.getDirectory(), "part2.json").delete();
        Publication pub = Publication.load(storage);
        assertEquals(1, pub.chapters.size());
        assertEquals(3, pub.pages.size());
        expectMissing(pub, "c2/s1/p1");
    }

    @Test
    public void resolvePageFallsBackToChapterThenPublication() throws Exception {
        Publication pub = Publication.load(SampleModules.install(context, "history"));
        assertEquals("c2/s1/p2", ReaderUtils.resolvePage(pub, "c2/s1/p2").id);
        // An unknown section falls back to the first page of its chapter, and an unknown chapter
        // falls back to the publication's first page.
        assertEquals("c2/s1/p1", ReaderUtils.resolvePage(pub, "c2/s9/p9").id);
        assertEquals("c1/s1/p1", ReaderUtils.resolvePage(pub, "c7/s1/p1").id);
    }

    @Test
    public void loadIsCachedUntilRemovedAndABrokenModuleIsAnError() throws Exception {
        ModuleStorage storage = SampleModules.install(context, "films");
        Publication first = Publication.load(storage);
        assertSame(first, Publication.load(new ModuleStorage(context, "films")));
        // Until the code is removed from the static cache, even a new ModuleStorage for the same
        // code loads the same object. After removal, the next load builds a new Publication.
        Publication.cache.remove("films");
        assertNotSame(first, Publication.load(storage));

        // A module that was never installed does not throw. load returns a Publication whose code
        // and status are both "error", and ModuleInfo.read gives code "error" as well.
        Publication missing = Publication.load(new ModuleStorage(context, "nothing"));
        assertEquals("error", missing.code);
        assertEquals("error", missing.status);
        assertEquals("error", ModuleInfo.read(new ModuleStorage(context, "nothing")).code);
        ModuleInfo info = ModuleInfo.read(storage);
        assertEquals("Short clips", info.subtitle);
        assertEquals(1, info.version);
    }

    /**
     * Fails with the id as its message when findPage succeeds, so the unexpected id shows in the
     * report.
     */
    static void expectMissing(Publication pub, String id) {
        try {
            pub.findPage(id);
            fail(id);
        } catch (Publication.PageNotFoundException expected) {
        }
    }
}
