package app.content;

import java.util.ArrayList;
import java.util.List;

/**
 * A chapter of a publication: its sections ("chunks"), each with its pages. Also holds the page
 * and link-target classes of the publication model.
 */
public class PageInfo {
    public final Publication publication;
    public final String id;
    public final String title;
    public final List<Section> sections = new ArrayList<Section>();

    public PageInfo(Publication publication, String id, String title) {
        this.publication = publication;
        this.id = id;
        this.title = title;
    }

    /** A section of a chapter; its id is "chapter/section". */
    public static class Section {
        public final PageInfo chapter;
        public final String id;
        public final String title;
        public final List<Page> pages = new ArrayList<Page>();

        public Section(PageInfo chapter, String id, String title) {
            this.chapter = chapter;
            this.id = id;
            this.title = title;
        }
    }

    /**
     * A page; its id is "chapter/section/page" and its HTML file is that id with ".html", from
     * the module's root.
     */
    public static class Page {
        public final PageInfo chapter;
        public final Section chunk;
        /** The section that the contents list highlights while this page shows. */
        public final Section highlightedChunk;
        public final String id;
        public final String title;
        /** The page's number within its chapter, from 1. */
        public final int number;

        public Page(Section chunk, String id, String title, int number) {
            this.chunk = chunk;
            this.highlightedChunk = chunk;
            this.chapter = chunk.chapter;
            this.id = id;
            this.title = title;
            this.number = number;
        }

        /** The page's file path from the module's root, e.g. "c1/s1/p1.html". */
        public String getUrl() {
            return id + ".html";
        }
    }

    /**
     * A link target that is not a page: a media blob, whose files are in the folder {@code path}
     * of the module. Exactly one of {@code karaoke} and {@code video} is set.
     */
    public static class BearTarget {
        public String id;
        public String path;
        public Karaoke karaoke;
        public Video video;

        /** The path of one of the blob's files from the module's root. */
        public String getPath(String name) {
            return path + "/" + name;
        }

        /** Audio with subtitle pages: file names in the blob's folder, and the page style. */
        public static class Karaoke {
            public String audio;
            public String subtitles;
            public String style;
        }

        public static class Video {
            public String file;
        }
    }
}
