package bear.reader.shared.core.ui.login;

/**
 * What the sign-in screen's fragments and delegate call on the sign-in activity.
 */
public interface LoginCallbacks {
    /**
     * Stores the sign-in (a token, or a bypass) and the user identifier, and opens the next screen.
     */
    void onAuthResult(boolean bypassed, String authToken, String userIdentifier);

    /**
     * Shows whether a sign-in request is waiting for its answer.
     */
    void setLoading(boolean loading);
}
