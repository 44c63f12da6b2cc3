/*
 * Opens the server's forgot-password form in a web view, passing device and app details as a GET
 * query string; only the forgot-password page and its done page count as expected forms, and the
 * title is always the generic failure one.
 */
package uk.co.dalnotra.reader.ui.fenmezo;

import android.util.Pair;

import app.fenmezo.form.FenmezoFormActivity;
import bear.reader.app.shared.util.QueryStrings;
import app.reader.util.ReaderUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import uk.nimbl.educatorsolutions.R;

public class ForgotPasswordActivity extends FenmezoFormActivity {

  @Override
  public boolean isExpectedForm(String path) {
    return "forgot-password".equals(path)
        || "forgot-password-done".equals(path);
  }

  @Override
  public int getTitleResId() {
    return R.string.fenmezo_dialog_title_generic_failure;
  }

  @Override
  public void loadForm() {
    List<Pair<String, String>> vars = new ArrayList<Pair<String, String>>();
    vars.add(new Pair<String, String>("device_info", ReaderUtils.getDeviceInfo()));
    vars.add(new Pair<String, String>("platform", "a"));
    vars.add(new Pair<String, String>("app_version", Integer.toString(getResources().getInteger(R.integer.app_version))));

    String queryString;
    try {
      // If UTF-8 encoding fails, an error dialog is shown and no page is loaded.
      queryString = QueryStrings.encode(vars);
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
      showErrorDialog(getString(R.string.fenmezo_dialog_utf8_error));
      return;
    }
    loadLocalizedUrl(buildServerUrl("/forgot-password/?" + queryString));
  }
}
