package app.publication.media.subtitle;

import java.util.ArrayList;
import java.util.List;

/**
 * One event of an ASS subtitle file as {@code ReaderUtils.parseSubtitles} reads it: its times, its
 * text with markup removed, and what its comments set. A karaoke page is kept as one such event
 * too.
 */
public class SubtitleEvent {
    public long startMs;
    public long endMs;
    public String text;
    /** Image of an "image:" comment, relative to the blob's folder. */
    public String imagePath;
    /** 3 when the image comment asks for bottom alignment. */
    public int imageAlign;
    public boolean lineBreak;
    public boolean startReadItYourself;
    public String pageStyle;
    /** A page that the reader may not play on to. */
    public boolean locked;
    public List<KaraokeSpan> karaokeSpans = new ArrayList<KaraokeSpan>();
    public List<LinkSpan> linkSpans = new ArrayList<LinkSpan>();

    /** A "\k" tag: the running karaoke time {@code timeMs} at text offset {@code offset}. */
    public static class KaraokeSpan {
        public long timeMs;
        public int offset;

        public KaraokeSpan(long timeMs, int offset) {
            this.timeMs = timeMs;
            this.offset = offset;
        }
    }

    /** The text from {@code start}, {@code length} long, links to {@code link}. */
    public static class LinkSpan {
        public int start;
        public int length;
        public String link;

        public LinkSpan(int start, int length, String link) {
            this.start = start;
            this.length = length;
            this.link = link;
        }
    }
}
