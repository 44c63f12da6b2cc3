package bear.reader.shared.core.ui.login;

import android.content.Context;
import android.support.v4.app.Fragment;


/**
 * A retained fragment without a view that receives the answer to a sign-in request and hands it
 * to the sign-in activity attached at that time, so that a request survives recreation.
 */
public class LoginTaskFragment extends Fragment {
    public enum State { WAITING_FOR_REQUEST, WAITING_FOR_RESPONSE }

    /**
     * The answer to a sign-in request, as the sign-in activity receives it.
     */
    public interface Callbacks {
        void onLoginSuccess(String authToken, String userIdentifier);

        void onLoginError(String error);
    }

    public State state = State.WAITING_FOR_REQUEST;

    public Context activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = context;
        // A request sent before this fragment was attached shows as loading now.
        updateLoading(isLoading());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    public boolean isLoading() {
        return this.state == State.WAITING_FOR_RESPONSE;
    }

    /**
     * Passes the loading state on to the attached activity.
     */
    public void updateLoading(boolean loading) {
        if (this.activity instanceof LoginCallbacks) {
            ((LoginCallbacks) this.activity).setLoading(loading);
        }
    }

    /**
     * Called by the request's task with the token and user identifier of an accepted sign-in.
     */
    public void onLoginSuccess(String token, String userIdentifier) {
        this.state = State.WAITING_FOR_REQUEST;
        if (this.activity instanceof Callbacks) {
            ((Callbacks) this.activity).onLoginSuccess(token, userIdentifier);
        }
    }

    /**
     * Called by the request's task with the refusal or error message.
     */
    public void onLoginError(String message) {
        this.state = State.WAITING_FOR_REQUEST;
        if (this.activity instanceof Callbacks) {
            ((Callbacks) this.activity).onLoginError(message);
        }
        // The form takes requests again once the error is shown.
        updateLoading(isLoading());
    }
}
