package edu.reader.app.core.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader's preferences for one publication: the "pub.&lt;code&gt;" preferences, where the
 * reader keeps the page it last showed ("current_page") for the library to open it again.
 */
public class ReaderPreferences {
    public final SharedPreferences preferences;

    public ReaderPreferences(Context context, String publicationCode) {
        preferences = context.getSharedPreferences("pub." + publicationCode, Context.MODE_PRIVATE);
    }
}
