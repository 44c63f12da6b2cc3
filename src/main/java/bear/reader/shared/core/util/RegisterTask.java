/*
 * Collects the sign-in form fields with the device details and posts them off the main thread. It
 * keeps the outcome in token, rejected or error, and onPostExecute reads these on the main thread.
 * The static setters must fill the endpoint and the request before execute, because doInBackground
 * reads both without checking them. onPostExecute checks token first, then rejected, then error,
 * so the login task fragment hears of either a success or a single error message.
 */
package bear.reader.shared.core.util;

import android.os.AsyncTask;
import android.util.Pair;

import app.reader.util.MobapiClient;
import app.reader.util.ReaderUtils;
import bear.reader.shared.core.ui.login.LoginTaskFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.nimbl.educatorsolutions.R;

/**
 * Signs a user in: posts a {@link LoginRequest} with this device's details to a server endpoint
 * (e.g. "xp-register") and reports on the main thread the token and user identifier, the
 * rejection message when the server refuses the credentials (HTTP 403), or an error, to the
 * login task fragment.
 */
public class RegisterTask extends AsyncTask<Void, Void, Void> {

    public String endpoint;
    public LoginRequest request;
    public LoginTaskFragment callbacks;
    /** Whether the user signs in with a user name ("username") rather than an e-mail address. */
    public boolean xpMode;
    /**
     * This is the resource id of the text shown when the server refuses the credentials. It
     * defaults to the xp-mode message, and setRejectedMessage replaces it.
     */
    public int rejectedMessage = R.string.error_login_rejected_xp;

    public String token;
    public String userIdentifier;
    public boolean rejected;
    public String error;

    public RegisterTask(LoginTaskFragment callbacks) {
        this.callbacks = callbacks;
    }

    public static void setEndpoint(RegisterTask task, String endpoint) {
        task.endpoint = endpoint;
    }

    public static void setRequest(RegisterTask task, LoginRequest request) {
        task.request = request;
    }

    public static void setCallbacks(RegisterTask task, LoginTaskFragment callbacks) {
        task.callbacks = callbacks;
    }

    public static void setXpMode(RegisterTask task, boolean xpMode) {
        task.xpMode = xpMode;
    }

    public static void setRejectedMessage(RegisterTask task, int rejectedMessage) {
        task.rejectedMessage = rejectedMessage;
    }

    @Override
    protected Void doInBackground(Void... params) {
        BearApplication app = BearApplication.instance;
        List<Pair<String, String>> items = new ArrayList<>();
        // xpMode picks the name of the field that carries the user name: "username" when it is
        // set, "email" otherwise.
        items.add(new Pair<>(xpMode ? "username" : "email", request.userName));
        items.add(new Pair<>("password", request.password));
        items.add(new Pair<>("device_id", ReaderUtils.getDeviceId(app)));
        items.add(new Pair<>("device_info", ReaderUtils.getDeviceInfo()));
        items.add(new Pair<>("platform", "a"));
        // The version comes from an integer resource and is sent as its decimal text.
        items.add(new Pair<>("app_version", Integer.toString(app.getResources().getInteger(R.integer.app_version))));
        items.add(new Pair<>("app_id", app.getPackageName()));
        try {
            MobapiClient.MobapiResponse response = MobapiClient.post(endpoint, items);
            // The status is matched by prefix, so any status that starts with "ERROR 403" counts
            // as a refusal, whatever text follows.
            if (response.status.startsWith("ERROR 403")) {
                rejected = true;
            } else if (!response.status.startsWith("OK") || !"application/json".equals(response.contentType)) {
                // A status that does not start with "OK", or an OK answer whose content type is
                // not exactly "application/json", is reported with the raw status text.
                error = response.status;
            } else {
                JSONObject answer = new JSONObject(response.body);
                // getString throws JSONException when "token" is absent, and the catch below then
                // reports it. "user_identifier" is optional and stays null when it is missing.
                token = answer.getString("token");
                userIdentifier = answer.optString("user_identifier", null);
            }
        } catch (IOException | JSONException e) {
            // String.valueOf turns a null exception message into the text "null", so a failure
            // never leaves the error null.
            error = String.valueOf(e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A token means success even if other fields were set. A refusal reports the localized
        // rejected message, and anything else reports the raw error.
        if (token != null) {
            callbacks.onLoginSuccess(token, userIdentifier);
        } else if (rejected) {
            callbacks.onLoginError(BearApplication.instance.getString(rejectedMessage));
        } else {
            callbacks.onLoginError(error);
        }
    }
}
