/*
 * Shows a publication's title, subtitle, long description and cover icon. onCreate reads the
 * publication from the intent, fills the TITLEBLOCK and DESCRIPTIONBLOCK placeholders of an HTML
 * asset template, and loads the result into a web view. The menu's close item finishes the
 * activity, and onDestroy tears the web view down.
 */
package uk.co.dalnotra.reader.ui.library;

import android.app.ActionBar;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import bear.reader.app.shared.base.ToolbarActivity;
import app.storage.ModuleRepository;
import app.reader.util.ReaderUtils;

import java.io.IOException;

import uk.nimbl.educatorsolutions.R;

public class PublicationLongDescriptionActivity extends ToolbarActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    publication = (ModuleRepository.Publication) getIntent().getSerializableExtra("pubentity");
    
    final ActionBar abar = getActionBar();
    abar.setDisplayUseLogoEnabled(true);
    abar.setDisplayShowTitleEnabled(false);
    abar.setLogo(R.drawable.icon_nimbl_text);
    
    setContentView(R.layout.library_long_description_activity);
    
    descriptionWebView = (WebView) findViewById(R.id.description_webview);
    
    String htmlData;
    
    try {
      AssetManager am = getAssets();
      htmlData = ReaderUtils.readStream(am.open("html/long_description_template.html"));
    } catch (IOException ex) {
      // Without the template asset, a bare page with the same two placeholders is used, so the
      // replacements below still apply.
      htmlData = "<html><body>TITLEBLOCK\nDESCRIPTIONBLOCK</body></html>";
    }
    
    // create the title block
    String htmlTitle;
    // An empty subtitle is treated like a missing one, giving only the h1 heading.
    if (publication.subtitle != null && !"".equals(publication.subtitle)) {
      htmlTitle = String.format("<h1>%s</h1><h2>%s</h2>", htmlText(publication.title), htmlText(publication.subtitle));
    } else {
      htmlTitle = String.format("<h1>%s</h1>", htmlText(publication.title));
    }
    htmlData = htmlData.replace("TITLEBLOCK", htmlTitle);
    
    // extract the description HTML
    String htmlDescription = publication.longDescription != null ? publication.longDescription : ""; 
    // The description is inserted as given, without escaping, so its own HTML markup is rendered;
    // a null description leaves the block empty.
    htmlData = htmlData.replace("DESCRIPTIONBLOCK", htmlDescription);
    
    // The asset base URL lets relative links and resources in the page resolve against the bundled
    // html folder.
    descriptionWebView.loadDataWithBaseURL("file:///android_asset/html/long_description.html",
        htmlData, "text/html", "utf-8", null);
    
    // set the icon
    ImageView iconView = (ImageView) findViewById(R.id.publication_icon);
    iconView.setImageBitmap(ReaderUtils.loadCoverIcon(publication.coverPath));
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.library_long_description_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.fenmezo_close:
      finish();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (descriptionWebView != null) {
      // Replacing the content view first takes the web view out of the layout before its children
      // are removed and it is destroyed.
      final View dummyView = new View(this);
      setContentView(dummyView);
      descriptionWebView.removeAllViews();
      descriptionWebView.destroy();
    }
  }
  
  /**
   * Title and subtitle are HTML-escaped so their characters show as text rather than markup.
   */
  private static String htmlText(String text) {
    return text != null ? TextUtils.htmlEncode(text) : null;
  }

  public ModuleRepository.Publication publication;
  public WebView descriptionWebView;
}
