package uk.co.dalnotra.reader.ui.fenmezo;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.fenmezo.form.FenmezoFormActivity;
import bear.reader.app.shared.util.QueryStrings;
import app.reader.util.ReaderUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import uk.nimbl.educatorsolutions.R;

public class AuthenticatedFenmezoActivity extends FenmezoFormActivity {

  // result set when the server reports a successful assignment
  public static final int RESULT_ACTION_SYNC = RESULT_FIRST_USER;

  public FenmezoForm form;

  protected class FenmezoWebViewClient extends FormWebViewClient {
    public FenmezoWebViewClient() {
      super();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Uri uri = Uri.parse(url);
      String scheme = uri.getScheme();

      // Only fenmezo: URLs with one of these four actions are handled here; all other URLs,
      // including unknown fenmezo actions, go to the base client.
      if ("fenmezo".equals(scheme)) {
        if (isUriAction(uri, "badauth")) {
          showErrorDialog(getString(R.string.fenmezo_dialog_message_badauth));
          return true;
        }

        if (isUriAction(uri, "badnext")) {
          showErrorDialog(getString(R.string.fenmezo_dialog_message_badnext));
          return true;
        }

        if (isUriAction(uri, "timeout")) {
          showErrorDialog(getString(R.string.fenmezo_dialog_message_timeout));
          return true;
        }

        // the server reports a successful assignment
        if (isUriAction(uri, "assigned")) {
          // The result is set before finish() so the caller receives RESULT_ACTION_SYNC.
          setResult(RESULT_ACTION_SYNC);
          showQueryMessage(uri);
          finish();
          return true;
        }
      }

      return super.shouldOverrideUrlLoading(view, url);
    }
  }


  /**
   * These are the server form names this activity accepts. invitation_code_confirm has no
   * FenmezoForm entry but is still accepted as a follow-up page.
   */
  @Override
  public boolean isExpectedForm(String path) {
    return "account_details".equals(path) || "change_password".equals(path)
        || "activation_code".equals(path)
        || "invitation_code".equals(path)
        || "invitation_code_confirm".equals(path);
  }

  public void loadLoginPage(String next) {
    // next is appended as it stands; every FenmezoForm path uses only URL-safe characters.
    String url = buildServerUrl("/login-mob/?next=" + next);
    String authToken = ReaderUtils.getAuthToken(this);
    // Without a stored auth token, nothing is posted and no error is shown.
    if (authToken == null) {
      return;
    }

    List<Pair<String, String>> vars = new ArrayList<Pair<String, String>>();

    try {
      vars.add(new Pair<String, String>("token", URLEncoder.encode(authToken, "utf-8")));
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
      showErrorDialog(getString(R.string.fenmezo_dialog_utf8_error));
      // Each encoding failure shows the same error dialog and returns without posting anything.
      return;
    }
    vars.add(new Pair<String, String>("platform", "a"));
    vars.add(new Pair<String, String>("app_version", Integer.toString(getResources().getInteger(R.integer.app_version))));
    vars.add(new Pair<String, String>("bear_interface_language", getString(R.string.interface_language_code)));

    String queryString;
    try {
      queryString = QueryStrings.encode(vars);
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
      showErrorDialog(getString(R.string.fenmezo_dialog_utf8_error));
      return;
    }

    // The token travels in the POST body, not in the login URL.
    postFormData(url, queryString.getBytes());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // form is set before super.onCreate, so it is already in place if the base setup calls
    // getTitleResId or loadForm.
    Serializable formObject = getIntent().getSerializableExtra(
            "uk.co.dalnotra.reader.kodiakform");
    if (formObject instanceof FenmezoForm) {
      form = (FenmezoForm) formObject;
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // clear the login cookies once the activity is finishing
    if (isFinishing()) {
      CookieManager.getInstance().removeAllCookie();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The login check runs on every resume, including a return from the background.
    ReaderUtils.ensureLoggedIn(this);
  }

  @Override
  public int getTitleResId() {
    // A null form comes from a missing or unknown form extra; it gets the generic title, and
    // loadForm loads nothing.
    if (form != null) {
      return form.titleResId;
    }
    return R.string.fenmezo_dialog_title_generic_failure;
  }

  @Override
  public WebViewClient createWebViewClient() {
    return new FenmezoWebViewClient();
  }

  @Override
  public void loadForm() {
    if (form != null) {
      loadLoginPage(form.path);
    }
  }

  /**
   * Each form pairs the server path sent as next with the title used when that form fails.
   */
  public enum FenmezoForm {
    ACCOUNT_DETAILS("account-details/", R.string.fenmezo_dialog_title_account_details_failed),
    CHANGE_PASSWORD("account-details/change-password/", R.string.fenmezo_dialog_title_change_password_failed),
    ACTIVATION_CODE("use-activation-code/", R.string.fenmezo_dialog_title_activation_code_failed),
    INVITATION_CODE("use-invitation-code/", R.string.fenmezo_dialog_title_invitation_code_failed);

    FenmezoForm(String path, int titleResId) {
      this.path = path;
      this.titleResId = titleResId;
    }

    private final String path;
    private final int titleResId;
  }
}
