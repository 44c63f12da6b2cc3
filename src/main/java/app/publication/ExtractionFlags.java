package app.publication;

/**
 * Flags raised when the installed publications or their display change: by the library when a
 * record leaves its not-downloaded state, by the extractor when a download is installed, and by
 * the text-grade setting.
 */
public class ExtractionFlags {
    /** Set by the library when the publication list changed. */
    public static boolean changed;
    /** Set when a downloaded part has been extracted. */
    public static boolean downloadsChanged;
    /** Set when the text-grade offset changed. */
    public static boolean dirty;
}
