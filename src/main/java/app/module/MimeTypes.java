package app.module;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * The MIME type of a publication file, from its extension, for handing it to another app.
 */
public class MimeTypes {
    /**
     * Returns the type for an extension such as "pdf" (in any case), or null when it is unknown.
     */
    public static String fromExtension(String extension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
    }
}
