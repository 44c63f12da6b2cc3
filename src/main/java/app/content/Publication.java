package app.content;

import android.app.Activity;

import app.base.ModuleInfo;
import app.storage.DataCleaner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content of one installed publication, read from its module.
 *
 * <h2>The module format</h2>
 * A module is a folder (installed as {@code <modules directory>/<code>/}, served as ZIPs of the
 * folder's contents). At its root, {@code module.json}:
 * <pre>
 * {
 *   "info": {"code": "demo", "title": "Demo", "subtitle": "Book one",   (subtitle may be absent)
 *            "details": "long description", "version": 2},
 *   "revision_info": "free text shown in the development menu",
 *   "title_mode": 101,          (100: the pages' title bar shows the publication title,
 *                                101: the page title, other values: nothing)
 *   "texts": [{"key": "essay", "pref_key": "essay", "sync": true}],
 *                               (stored texts; pref_key is the older preference name or absent)
 *   "targets": [                (link targets that are media blobs; files in the folder "path")
 *     {"id": "song", "path": "blobs/song",
 *      "karaoke": {"audio": "song.wav", "subtitles": "song.ass", "style": "default"}},
 *     {"id": "clip", "path": "blobs/clip", "video": {"file": "clip.mp4"}}],
 *   "chapters": [
 *     {"id": "c1", "title": "Chapter one", "sections": [
 *       {"id": "s1", "title": "Start", "pages": [{"id": "p1", "title": "Page one"}]}]}]
 * }
 * </pre>
 * A page's id is "chapter/section/page" ("c1/s1/p1"), a section's "chapter/section"; the page's
 * HTML is the file of that id plus ".html" ({@code c1/s1/p1.html}). A page links to another page
 * or to a target with {@code bear://<id>}, and loads {@code ../../assets/grade.css} and
 * {@code ../../assets/polar.js}, which the reader serves: the style sheet from the module's
 * {@code assets/grade_offsetN.css} for the text-grade offset N (-3 to 3), the script from the
 * app. A karaoke blob's subtitles are an ASS file as {@code ReaderUtils.parseSubtitles} reads it.
 * <p>
 * Parts: a module downloaded in more than one part has, beside {@code module.json} (part 1),
 * {@code part2.json}, {@code part3.json}, ... each {@code {"chapters": [...]}} adding chapters
 * after those before it. The ZIP of part k holds every file of the folder except the files
 * {@code partN.json} with N greater than k; each part's ZIP replaces the installed folder, so
 * the module's part count is 1 plus the number of {@code partN.json} files.
 */
public class Publication {
    /** Loaded publications by code; {@link #load} fills it. */
    public static final Map<String, Publication> cache = new ConcurrentHashMap<String, Publication>();

    public final ModuleStorage storage;
    /** The publication code, or "error" when the module could not be read. */
    public String code;
    /** "ok", or "error" when the module could not be read. */
    public String status;
    public String title;
    public String subtitle;
    public String revisionInfo;
    public int titleMode;
    public List<TextEntry> texts = new ArrayList<TextEntry>();
    public final List<PageInfo> chapters = new ArrayList<PageInfo>();
    /** Every page in reading order; a page's index here is its pager position. */
    public final List<PageInfo.Page> pages = new ArrayList<PageInfo.Page>();
    public final Map<String, PageInfo.BearTarget> targets = new HashMap<String, PageInfo.BearTarget>();

    public Publication(ModuleStorage storage) {
        this.storage = storage;
    }

    /**
     * Returns the cached publication of the storage's code, or reads its module and caches it.
     * A module that can't be read gives a publication with code and status "error", which is not
     * cached.
     */
    public static Publication load(ModuleStorage storage) {
        Publication cached = cache.get(storage.code);
        if (cached != null) {
            return cached;
        }
        Publication publication = new Publication(storage);
        try {
            publication.read();
        } catch (IOException | JSONException e) {
            publication = new Publication(storage);
            publication.code = "error";
            publication.status = "error";
            publication.title = "";
            return publication;
        }
        cache.put(storage.code, publication);
        DataCleaner.getHelper().migrateTexts(publication);
        return publication;
    }

    /** The publication that the activity's intent names in "fs_publication_code". */
    public static Publication from(Activity activity) {
        return load(new ModuleStorage(activity, activity.getIntent().getStringExtra("fs_publication_code")));
    }

    /** Forgets every loaded publication and module info. */
    public static void clearAll() {
        cache.clear();
        ModuleInfo.cache.clear();
    }

    /** Reads a JSON file of the module. */
    public static JSONObject readJson(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public void read() throws IOException, JSONException {
        JSONObject json = readJson(storage.getFile(ModuleStorage.MODULE_FILE));
        JSONObject info = json.getJSONObject("info");
        code = info.getString("code");
        title = info.getString("title");
        subtitle = info.optString("subtitle", null);
        revisionInfo = json.optString("revision_info", "");
        titleMode = json.optInt("title_mode");
        status = "ok";
        JSONArray textArray = json.optJSONArray("texts");
        for (int i = 0; textArray != null && i < textArray.length(); i++) {
            JSONObject text = textArray.getJSONObject(i);
            texts.add(new TextEntry(text.getString("key"), text.optString("pref_key", null), text.optBoolean("sync")));
        }
        JSONArray targetArray = json.optJSONArray("targets");
        for (int i = 0; targetArray != null && i < targetArray.length(); i++) {
            JSONObject object = targetArray.getJSONObject(i);
            PageInfo.BearTarget target = new PageInfo.BearTarget();
            target.id = object.getString("id");
            target.path = object.getString("path");
            JSONObject karaoke = object.optJSONObject("karaoke");
            if (karaoke != null) {
                target.karaoke = new PageInfo.BearTarget.Karaoke();
                target.karaoke.audio = karaoke.getString("audio");
                target.karaoke.subtitles = karaoke.getString("subtitles");
                target.karaoke.style = karaoke.optString("style", "default");
            }
            JSONObject video = object.optJSONObject("video");
            if (video != null) {
                target.video = new PageInfo.BearTarget.Video();
                target.video.file = video.getString("file");
            }
            targets.put(target.id, target);
        }
        readChapters(json);
        for (int part = 2; storage.getFile("part" + part + ".json").isFile(); part++) {
            readChapters(readJson(storage.getFile("part" + part + ".json")));
        }
    }

    public void readChapters(JSONObject json) throws JSONException {
        JSONArray chapterArray = json.getJSONArray("chapters");
        for (int c = 0; c < chapterArray.length(); c++) {
            JSONObject chapterJson = chapterArray.getJSONObject(c);
            PageInfo chapter = new PageInfo(this, chapterJson.getString("id"), chapterJson.getString("title"));
            chapters.add(chapter);
            int number = 1;
            JSONArray sectionArray = chapterJson.getJSONArray("sections");
            for (int s = 0; s < sectionArray.length(); s++) {
                JSONObject sectionJson = sectionArray.getJSONObject(s);
                PageInfo.Section section = new PageInfo.Section(chapter,
                        chapter.id + "/" + sectionJson.getString("id"), sectionJson.getString("title"));
                chapter.sections.add(section);
                JSONArray pageArray = sectionJson.getJSONArray("pages");
                for (int p = 0; p < pageArray.length(); p++) {
                    JSONObject pageJson = pageArray.getJSONObject(p);
                    PageInfo.Page page = new PageInfo.Page(section,
                            section.id + "/" + pageJson.getString("id"), pageJson.getString("title"), number++);
                    section.pages.add(page);
                    pages.add(page);
                }
            }
        }
    }

    /** The page of a composite id such as "c1/s1/p1". */
    public PageInfo.Page findPage(String id) throws PageNotFoundException {
        for (PageInfo.Page page : pages) {
            if (page.id.equals(id)) {
                return page;
            }
        }
        throw new PageNotFoundException(id);
    }

    public PageInfo findChapter(String id) throws PageNotFoundException {
        for (PageInfo chapter : chapters) {
            if (chapter.id.equals(id)) {
                return chapter;
            }
        }
        throw new PageNotFoundException(id);
    }

    /** The page at a pager position. */
    public PageInfo.Page pageAt(int index) throws PageNotFoundException {
        if (index < 0 || index >= pages.size()) {
            throw new PageNotFoundException("index " + index);
        }
        return pages.get(index);
    }

    /** The page's pager position, or -1 when it is not a page of this publication. */
    public int indexOf(PageInfo.Page page) {
        return pages.indexOf(page);
    }

    public PageInfo.BearTarget findBearTarget(String id) throws PageNotFoundException {
        PageInfo.BearTarget target = targets.get(id);
        if (target == null) {
            throw new PageNotFoundException(id);
        }
        return target;
    }

    /** Thrown when a page, chapter or target is not in the publication. */
    public static class PageNotFoundException extends Exception {
        public PageNotFoundException(String id) {
            super("not found: " + id);
        }
    }

    /** A text that the pages store: its key, its older preference key, and whether it syncs. */
    public static class TextEntry {
        public final String key;
        public final String prefKey;
        public final boolean sync;

        public TextEntry(String key, String prefKey, boolean sync) {
            this.key = key;
            this.prefKey = prefKey;
            this.sync = sync;
        }
    }
}
