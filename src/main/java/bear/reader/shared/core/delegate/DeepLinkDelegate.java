package bear.reader.shared.core.delegate;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import bear.reader.shared.core.ui.login.LoginCallbacks;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/**
 * The sign-in screen's delegate: resolves a launch that names a publication (extra
 * "fs_publication_code", with "page_id" or "chapter_id") to the reader's intent, and signs the
 * user in with the register form's result (token and user identifier).
 */
public class DeepLinkDelegate implements LoginDelegate, LoginGate {
    /** The request code with which the sign-in screen starts the register form. */
    public static final int REQUEST_REGISTER = 201;

    public static final Factory factory = new Factory();

    public final Activity activity;

    public DeepLinkDelegate(Activity activity) {
        this.activity = activity;
    }

    /**
     * Creates the delegate for a sign-in activity.
     */
    public static class Factory {
        public LoginDelegate create(Activity activity) {
            return new DeepLinkDelegate(activity);
        }
    }

    /**
     * @return the reader's intent for a launch that names a publication, or null
     */
    public Intent resolveIntent(Intent intent) {
        String code = intent.getStringExtra("fs_publication_code");
        if (code == null) {
            return null;
        }
        Intent reader = new Intent(this.activity.getApplicationContext(), ReaderActivity.class);
        reader.putExtra("fs_publication_code", code);
        reader.putExtra("page_id", intent.getStringExtra("page_id"));
        reader.putExtra("chapter_id", intent.getStringExtra("chapter_id"));
        return reader;
    }

    /**
     * Signs the user in with the token and user identifier that the register form returns.
     */
    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_REGISTER || resultCode != Activity.RESULT_OK) {
            return;
        }
        ((LoginCallbacks) this.activity).onAuthResult(false,
                data.getStringExtra("uk.co.dalnotra.reader.token"),
                data.getStringExtra("uk.co.dalnotra.reader.user_identifier"));
    }

    /**
     * Clears the web forms' cookies left by an earlier session.
     */
    @Override
    public void prepare() {
        CookieManager.getInstance().removeAllCookies(null);
    }
}
