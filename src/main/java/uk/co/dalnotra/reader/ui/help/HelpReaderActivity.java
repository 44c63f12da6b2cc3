/*
 * Shows one bundled help or credits HTML page from the app assets in a web view with a close
 * button. The page is chosen by a HelpPage enum value passed as an intent extra, and each value
 * maps to an asset folder and file name.
 */
package uk.co.dalnotra.reader.ui.help;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import app.base.BaseActivity;
import bear.reader.app.shared.ui.help.CloseButtonListener;

import uk.nimbl.educatorsolutions.R;

public class HelpReaderActivity extends BaseActivity {

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A missing extra, or one of another type, falls back to the reader help page.
    final Object helpPage = getIntent().getSerializableExtra("uk.co.dalnotra.reader.helppage");
    HelpPage page = defaultPage;
    if (helpPage instanceof HelpPage)
      page = (HelpPage) helpPage;

    setContentView(R.layout.help_reader_activity);

    final View closeButton = findViewById(R.id.help_btn_close);
    closeButton.setOnClickListener(new CloseButtonListener(this));

    webView = (WebView) findViewById(R.id.help_webview);
    webView.loadUrl("file:///android_asset/" + HelpPage.getFolder(page) + "/" + HelpPage.getFileName(page));
  }

  public WebView webView;

  public static final HelpPage defaultPage = HelpPage.READER;

  public enum HelpPage {
    READER("help", "reader_help.html"),
    LIBRARY("help", "library_help.html"),
    CREDITS("html", "credits.html");

    private final String folder;
    private final String fileName;

    private HelpPage(String folder, String fileName) {
      this.folder = folder;
      this.fileName = fileName;
    }

    public static String getFolder(HelpPage page) {
      return page.folder;
    }

    public static String getFileName(HelpPage page) {
      return page.fileName;
    }
  }
}
