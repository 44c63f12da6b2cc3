package app.component;

import android.content.Context;

import app.reader.util.ReaderUtils;

/**
 * The application's sign-in state: the signed-in user's identifier, read again from the "reader"
 * preferences by {@link #refresh()}.
 */
public class AppComponent {
    public final Context context;
    public String userIdentifier;

    public AppComponent(Context context) {
        this.context = context;
    }

    /**
     * Reads the sign-in state from the preferences again.
     */
    public void refresh() {
        this.userIdentifier = ReaderUtils.getReaderPrefs(this.context).getString("user-identifier", null);
    }

    /**
     * Holds the one component of the application.
     */
    public static class Holder {
        public static AppComponent component;

        public static synchronized AppComponent get(Context context) {
            Context app = context.getApplicationContext();
            if (component == null || component.context != app) {
                component = new AppComponent(app);
            }
            return component;
        }
    }
}
