/*
 * Tests three parts of ReaderUtils under Robolectric: the device id built from the Android id
 * setting, unzipping an archive through a file descriptor, and parsing subtitle files or single
 * subtitle lines into SubtitleEvent objects. The device id is cached in the static
 * ReaderUtils.deviceId, so tearDown clears it after each test. Archives are built in the cache
 * directory by zip() and passed to unzipTo by unzip().
 */
package app.reader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;

import app.publication.media.subtitle.SubtitleEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device id, module unzipping and subtitle parsing of {@link ReaderUtils}. */
@RunWith(RobolectricTestRunner.class)
public class ReaderUtilsModelTest {
    /**
     * The Robolectric application, whose secure settings and cache directory the tests use.
     */
    Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The field is static, so without this a cached id from one test would be returned in the
        // next.
        ReaderUtils.deviceId = null;
    }

    @Test
    public void deviceIdIsDerivedFromAndroidIdAndKept() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        String id = ReaderUtils.getDeviceId(context);
        // Expected id is "A:" followed by the upper-case name-based UUID of the UTF-8 bytes of the
        // Android id.
        assertEquals("A:" + UUID.nameUUIDFromBytes("abc123".getBytes(StandardCharsets.UTF_8))
                .toString().toUpperCase(), id);
        // Clearing the cached field and changing the Android id must still give the first id, so
        // the id is kept beyond the static field rather than recomputed.
        ReaderUtils.deviceId = null;
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        assertEquals(id, ReaderUtils.getDeviceId(context));
    }

    @Test
    public void listedAndroidIdGivesARandomId() {
        // getDeviceId does not derive an id from this particular Android id; it gives an "R:" id
        // instead.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertTrue(ReaderUtils.getDeviceId(context).startsWith("R:"));
    }

    @Test
    public void unzipExtractsEntriesIntoTheTarget() throws IOException {
        File target = new File(context.getCacheDir(), "out");
        // Each entry holds its own name as its content, and the nested entry needs its parent
        // directories created under the target.
        unzip(zip("a.txt", "c1/s1/p1.html"), target);
        assertEquals("c1/s1/p1.html", new String(Files.readAllBytes(new File(target, "c1/s1/p1.html").toPath()),
                StandardCharsets.UTF_8));
        assertTrue(new File(target, "a.txt").isFile());
    }

    @Test
    public void unzipRefusesAnEntryOutsideTheTargetAndAnEmptyArchive() throws IOException {
        File target = new File(context.getCacheDir(), "out");
        try {
            // The entry name climbs out of the target, so unzipTo must throw ZipException rather
            // than write it.
            unzip(zip("../evil.txt"), target);
            fail();
        } catch (ZipException expected) {
        }
        // The escaping entry must not have been written beside the target either.
        assertFalse(new File(context.getCacheDir(), "evil.txt").exists());
        try {
            // An archive with no entries is also refused.
            unzip(zip(), target);
            fail();
        } catch (ZipException expected) {
        }
    }

    @Test
    public void parsesTheSampleKaraokeSubtitles() throws IOException {
        // The sample file is opened by a path relative to the working directory of the test run.
        List<SubtitleEvent> events = ReaderUtils.parseSubtitles(
                new FileInputStream("stubs/mobapi/modules/songs/blobs/song/song.ass"));
        assertEquals(8, events.size());
        assertEquals("default", events.get(0).pageStyle);
        // The first event carries only a page style and no text.
        assertNull(events.get(0).text);

        SubtitleEvent first = events.get(1);
        assertEquals("One, two, three", first.text);
        assertEquals(1000, first.endMs);
        assertEquals(3, first.karaokeSpans.size());
        // Span times accumulate: each timeMs is the running total, so the first span ends at 250
        // and the last at the event's 1000 ms end.
        assertEquals(250, first.karaokeSpans.get(0).timeMs);
        assertEquals(0, first.karaokeSpans.get(0).offset);
        assertEquals(1000, first.karaokeSpans.get(2).timeMs);
        // Offset 10 is where "three" starts in "One, two, three".
        assertEquals(10, first.karaokeSpans.get(2).offset);

        assertTrue(events.get(2).lineBreak);
        assertEquals("\n\n", events.get(4).text);
        assertTrue(events.get(5).startReadItYourself);
        assertEquals("Now you\nsing", events.get(6).text);
        assertEquals(2500, events.get(6).karaokeSpans.get(0).timeMs);

        SubtitleEvent link = events.get(7);
        assertEquals("Back to the page", link.text);
        assertEquals(1, link.linkSpans.size());
        assertEquals(0, link.linkSpans.get(0).start);
        // The link covers the whole 16-character text "Back to the page".
        assertEquals(16, link.linkSpans.get(0).length);
        assertEquals("c1/s1/p2", link.linkSpans.get(0).link);
    }

    @Test
    public void imageCommentSetsPathAndAlignment() {
        SubtitleEvent event = new SubtitleEvent();
        // With the boolean set, the text after "image:" up to the bar becomes the path and
        // "bottom" becomes alignment code 3, with no text.
        ReaderUtils.parseSubtitleText("image:pic.png|bottom", true, event);
        assertEquals("pic.png", event.imagePath);
        assertEquals(3, event.imageAlign);
        assertNull(event.text);
    }

    /**
     * The timeout makes a parse that never ends fail instead of hanging the run.
     */
    @Test(timeout = 10000)
    public void fillAndOutlineKaraokeTagsAndAStrayClosingBraceParse() {
        SubtitleEvent event = new SubtitleEvent();
        // Tags are removed from the text; 25 centiseconds gives 250 ms and the next 50 adds 500,
        // giving 750.
        ReaderUtils.parseSubtitleText("{\\kf25}One {\\ko50}two", false, event);
        assertEquals("One two", event.text);
        assertEquals(250, event.karaokeSpans.get(0).timeMs);
        assertEquals(750, event.karaokeSpans.get(1).timeMs);
        event = new SubtitleEvent();
        // A closing brace with no opening brace stays in the text unchanged.
        ReaderUtils.parseSubtitleText("Smile :}", false, event);
        assertEquals("Smile :}", event.text);
    }

    /**
     * Builds a temporary archive with one entry per name, each holding its name as UTF-8 bytes; no
     * names gives an empty archive.
     */
    File zip(String... names) throws IOException {
        File file = File.createTempFile("module", ".zip", context.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // The stream was closed by the try block, so the archive is complete before it is
        // returned.
        return file;
    }

    /**
     * Keeps the stream open while unzipTo reads its descriptor and closes it afterwards.
     */
    static void unzip(File zip, File target) throws IOException {
        try (FileInputStream in = new FileInputStream(zip)) {
            ReaderUtils.unzipTo(in.getFD(), target);
        }
    }
}
