package app.fenmezo.form;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A Runnable posted to the UI thread when a page has loaded: it asks the page to report its form
 * through the "formIdentifier" bridge. A form page names its form in its title, e.g.
 * {@code <title>register</title>}.
 */
public class PageLoadedRunnable implements Runnable {
	public static final String SCRIPT =
		"window.formIdentifier.didLoadForm(document.title);";

	public final WebView view;

	/**
	 * @param client the form's web view client, which reports the loaded page
	 * @param view   the web view that loaded the page
	 */
	public PageLoadedRunnable(final WebViewClient client, final WebView view) {
		this.view = view;
	}

	@Override
	public void run() {
		this.view.evaluateJavascript(SCRIPT, null);
	}
}
