/*
 * Shows the server's registration form in a web view and turns its completion redirect into an
 * activity result. loadForm sends device, app and package details as a GET query string. The
 * custom web view client watches for fenmezo:register? URLs and parses the token and user values
 * from their query. On success it finishes with RESULT_OK and an intent carrying both values.
 */
package uk.co.dalnotra.reader.ui.fenmezo;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.fenmezo.form.FenmezoFormActivity;
import bear.reader.app.shared.util.QueryStrings;
import app.reader.util.ReaderUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.nimbl.educatorsolutions.R;

public class RegisterActivity extends FenmezoFormActivity {

  protected class RegisterWebViewClient extends FormWebViewClient {
    public RegisterWebViewClient() {
      super();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Uri uri = Uri.parse(url);
      String scheme = uri.getScheme();

      if ("fenmezo".equals(scheme)) {
        String rest = uri.getSchemeSpecificPart();
        // Only fenmezo:register?… URIs are handled here; other fenmezo URIs go to the base client.
        if (rest == null || !rest.startsWith("register?")) {
          return super.shouldOverrideUrlLoading(view, url);
        }
        
        // A null intent means the query lacked a token or user value or could not be decoded; the
        // URL then goes to the base client instead of ending the activity.
        Intent data = buildResultIntent(RegisterActivity.this, uri.getEncodedQuery());
        if (data != null) {
          setResult(RESULT_OK, data);
          finish();
          return true;
        }
      }

      return super.shouldOverrideUrlLoading(view, url);
    }
  }

  @Override
  public boolean isExpectedForm(String path) {
    return "register".equals(path);
  }

  /**
   * Static entry point that delegates to the given activity's parseRegisterData.
   */
  public static Intent buildResultIntent(RegisterActivity activity, String extraInfo) {
    return activity.parseRegisterData(extraInfo);
  }
  
  /**
   * Splits the raw query on & and URL-decodes the token= and user= values; a repeated key keeps
   * its last value, and an empty value still counts as present. For example, token=a%2Bb&user=42
   * gives token a+b and user 42, while a query with only token= returns null.
   */
  public final Intent parseRegisterData(String info) {
    if (info == null) {
      return null;
    }
    
    String[] keyValuePairs = info.split("&");
    String token = null, user_identifier = null;

    for (String kvpair : keyValuePairs) {
      if (kvpair.startsWith("token=")) {
        try {
          // Substring 6 skips the six characters of token=; URLDecoder also turns a plain + into a
          // space.
          token = URLDecoder.decode(kvpair.substring(6), "utf-8");
        } catch (UnsupportedEncodingException ex) {
          return null;
        }
      } else if (kvpair.startsWith("user=")) {
        try {
          user_identifier = URLDecoder.decode(kvpair.substring(5), "utf-8");
        } catch (UnsupportedEncodingException ex) {
          return null;
        }
      }
    }

    if (token == null || user_identifier == null) {
      return null;
    }

    Intent data = new Intent();
    data.putExtra("uk.co.dalnotra.reader.token", token);
    data.putExtra("uk.co.dalnotra.reader.user_identifier", user_identifier);
    return data;
  }
  
  @Override
  public int getTitleResId() {
    return R.string.fenmezo_dialog_title_register_failed;
  }

  @Override
  public WebViewClient createWebViewClient() {
    return new RegisterWebViewClient();
  }

  @Override
  public void loadForm() {
    List<Pair<String, String>> vars = new ArrayList<Pair<String, String>>();
    vars.add(new Pair<String, String>("device_info", ReaderUtils.getDeviceInfo()));
    vars.add(new Pair<String, String>("platform", "a"));
    vars.add(new Pair<String, String>("app_version", Integer.toString(getResources().getInteger(R.integer.app_version))));
    // The package name and device id are sent only by this form, alongside the fields it shares
    // with the forgot-password request.
    vars.add(new Pair<String, String>("app_id", getPackageName()));
    vars.add(new Pair<String, String>("device_id", ReaderUtils.getDeviceId(BearApplication.appContext)));

    String queryString;
    try {
      queryString = QueryStrings.encode(vars);
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
      showErrorDialog(getString(R.string.fenmezo_dialog_utf8_error));
      return;
    }
    loadLocalizedUrl(buildServerUrl("/register/?" + queryString));
  }
}
