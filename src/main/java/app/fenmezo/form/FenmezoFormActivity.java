package app.fenmezo.form;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Map;

import app.reader.util.ReaderUtils;
import common.debug.DebugLog;

/**
 * A full-screen Activity that shows a Fenmezo form in a WebView and provides a close button.
 * When the Fenmezo form signals that the user has successfully submitted the form, the Activity
 * is closed and RESULT_OK is returned.
 */
public abstract class FenmezoFormActivity extends FragmentActivity {
	/**
	 * The URL path action for Fenmezo to act on to say that a form has completed and should be closed.
	 */
	private static final String FENMEZO_ACTION_DONE = "done";
	/**
	 * The URL path action for Fenmezo to act on to say that a form was canceled, i.e. RESULT_OK
	 * should not be returned.
	 */
	private static final String FENMEZO_ACTION_CANCEL = "cancel";
	/**
	 * The URL path action for Fenmezo to act on when the user does not have permission to view the
	 * requested page.
	 */
	private static final String FENMEZO_ACTION_FORBIDDEN = "forbidden";

	private static final String BEAR_QUERY_KEY_MESSAGE = "message";

	/**
	 * The WebView we show the Fenmezo form in.
	 */
	public WebView webView;

	/**
	 * Guards showErrorDialog so that repeated error callbacks, such as onReceivedError after a
	 * cancelled SSL load, show only the first message.
	 */
	public boolean errorShown = false;

	/**
	 * Shows the URL-decoded "message" query parameter of the Uri, if any, as a Toast.
	 *
	 * @param uri the Uri whose query is inspected
	 */
	public void showQueryMessage(Uri uri){
		String query = uri.getEncodedQuery();
		DebugLog.log("makeToastTextForQuery : ",query);
		String message = null;
		if (query != null) {
			// Only the first pair starting "message=" is used. Because the '=' is part of the
			// prefix, a key such as "messages" does not match. E.g. query "a=1&message=Saved+ok"
			// toasts "Saved ok".
			String[] pairs = query.split("&");
			for (String kvpair: pairs) {
				if (kvpair.startsWith(BEAR_QUERY_KEY_MESSAGE + "=")) {
					String value = kvpair.substring(BEAR_QUERY_KEY_MESSAGE.length() + 1);
					try {
						message = URLDecoder.decode(value, "utf-8");
					} catch (UnsupportedEncodingException e) {
						DebugLog.log("Invalid utf-8 in activation code label " , kvpair);
					}
					// Stops at the first matching pair even if decoding failed. In that case
					// message stays null and no Toast is shown.
					break;
				}
			}
		}
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Shows an Alert dialog with a message if none has been shown already. (If we have a
	 * certificate problem, our attempted URL will be cancelled, but additional onReceivedError
	 * callbacks may follow.)
	 * @param errorMessage the error message
	 */
	public void showErrorDialog(final String errorMessage) {
		if (!this.errorShown) {
			// The flag is set before the dialog is attempted, so a failure to show it still
			// suppresses later dialogs on this instance.
			this.errorShown = true;
			this.runOnUiThread(new ErrorShownRunnable(this));
			FragmentManager fm = this.getSupportFragmentManager();
			String title = this.getString(this.getTitleResId());
			ErrorDialogFragment dialog = new ErrorDialogFragment();
			Bundle args = new Bundle();
			// ErrorDialogFragment builds its dialog from the "title" and "message" keys, so these
			// names must stay in step with it.
			args.putString("title", title);
			args.putString("message", errorMessage);
			dialog.setArguments(args);
			// Showing can throw IllegalStateException during teardown. It is caught so the app
			// does not crash, and errorShown stays true.
			try {
				dialog.show(fm, "kodiakerrordialog");
			} catch (IllegalStateException e) {
				// The Activity may have gone away (which is the usual reason for this error), but possibly not.
			}
		}
	}

	public static WebView getWebView(FenmezoFormActivity activity) {
		return activity.webView;
	}


	/**
	 * Loads formUrl as a URL with postBody as POST data into this activity's WebView. This method
	 * is public as form-specific subclasses also need to call it.
	 *
	 * @param formUrl  the URL to load
	 * @param postBody the POST body
	 */
	public void postFormData(String formUrl, byte[] postBody) {
		this.webView.postUrl(formUrl, postBody);
	}

	/**
	 * Decides whether a Uri represents a particular Fenmezo action.
	 *
	 * @param uri    the Uri of the form, already parsed by the caller
	 * @param action the action to check.
	 * @return true iff the scheme-specific part is the action name, optionally followed by a query
	 */
	public boolean isUriAction(Uri uri, String action) {
		String specific = uri.getSchemeSpecificPart();
		return (specific.equals(action) || specific.startsWith(action + "?"));
	}

	/**
	 * Checks whether a form URL is as expected.
	 *
	 * @param url the form URL that was loaded
	 * @return true iff the form is what was expected
	 */
	public abstract boolean isExpectedForm(String url);

	/**
	 * Takes the server URL from ReaderUtils.getMobapiEndpoint, strips off a trailing "/mobapi/" and
	 * appends the path argument given.
	 *
	 * @param path additional path
	 * @return the resulting URL String
	 */
	public String buildServerUrl(String path) {
		String url = ReaderUtils.getMobapiEndpoint(this);
		final String mobapiSuffix = "/mobapi/";
		if (url.endsWith(mobapiSuffix)) {
			url = url.substring(0, url.length() - mobapiSuffix.length());
		}
		return url + path;
	}

	/**
	 * Loads a localized URL, setting X-Bear-Interface-Language to the app's
	 * interface_language_code string resource.
	 *
	 * @param url the URL to load
	 */
	public void loadLocalizedUrl(String url) {
		Map<String, String> extraHeaders = Collections.singletonMap("X-Bear-Interface-Language", this.getString(uk.nimbl.educatorsolutions.R.string.interface_language_code));
		this.webView.loadUrl(url, extraHeaders);
	}

	/**
	 * This should be called by the FormJsInterface when the WebView has loaded the form.
	 *
	 * @param url the URL as reported by the JavaScript in the loaded page
	 */
	public void handleFormLoaded(final String url) {
		// Reached from the JavaScript bridge thread, not the UI thread, so the failure dialog is
		// posted to the UI thread.
		if (!this.isExpectedForm(url)) {
			this.runOnUiThread(new FormFailureRunnable(this));
		}
	}

	/**
	 * The WebViewClient to use.
	 * @return a new WebViewClient.
	 */
	public WebViewClient createWebViewClient() {
		return new FormWebViewClient();
	}

	/**
	 * Initializes this activity's action bar and WebView. If we are being started fresh (as
	 * opposed to restoring after a configuration change), loads the form via loadForm.
	 * Also registers a formIdentifier JavaScript interface, through which the loaded page
	 * reports which form it is.
	 *
	 * @param savedInstanceState from Android code
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = this.getActionBar();

		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setLogo(uk.nimbl.educatorsolutions.R.drawable.icon_nimbl_text);
		this.setContentView(uk.nimbl.educatorsolutions.R.layout.fenmezo_activity);
		this.webView = (WebView) this.findViewById(uk.nimbl.educatorsolutions.R.id.fenmezo_webview);
		// Must be added before loadForm or restoreState, because an interface only becomes visible
		// to pages loaded after it is added.
		this.webView.addJavascriptInterface(new FormJsInterface(), "formIdentifier");
		// Set before any load so that fenmezo:, ext- and mailto URLs are intercepted from the first
		// page on.
		this.webView.setWebViewClient(this.createWebViewClient());

		WebSettings settings = this.webView.getSettings();
		settings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// stop the WebView from saving form passwords where this setting is still available
			settings.setSavePassword(false);
		}

		// Check if the Activity is being restored before initial loading
		if (savedInstanceState == null) {
			// Only on a fresh start, so the form is not loaded again over the restored WebView
			// state.
			this.loadForm();
		} else {
			this.webView.restoreState(savedInstanceState);
		}
	}

	/**
	 * This should load the form. It is only called on first creation.
	 */
	public abstract void loadForm();

	/**
	 * Gets the string resource ID of the error dialog title.
	 */
	public abstract int getTitleResId();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(uk.nimbl.educatorsolutions.R.menu.fenmezo_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Saves onto the passed Bundle the current state of the WebView.
	 *
	 * @param outState from Android code
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate.
		this.webView.saveState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.webView != null) {
			// we are killing the Activity, so we don't need a content view anymore, and can destroy the WebView
			this.setContentView(new View(this));
			this.webView.removeAllViews();
			// destroy is called only after the WebView has been detached, by replacing the content
			// view and removing its child views.
			this.webView.destroy();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case uk.nimbl.educatorsolutions.R.id.fenmezo_close:
				// Same result as a fenmezo:cancel URL, but no query message is shown.
				this.setResult(RESULT_CANCELED);
				this.finish();

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The interface that the Fenmezo form can call with JavaScript to tell us that it has loaded.
	 */
	protected class FormJsInterface {
		/**
		 * This method is meant to be called from JavaScript only.
		 *
		 * @param formUrl the URL of the form that has been loaded
		 */
		@JavascriptInterface
		public void didLoadForm(String formUrl) {
			FenmezoFormActivity.this.handleFormLoaded(formUrl);
		}
	}

	/**
	 * A WebViewClient that shows errors, intercepts fenmezo: URLs such as done, cancel and
	 * forbidden, and passes ext-http(s) and mailto links to other apps.
	 */
	public class FormWebViewClient extends WebViewClient {
		/**
		 * Called by the WebView infrastructure when a request to load a page finishes.
		 *
		 * @param view the source of the event, i.e. this form's FenmezoFormActivity's WebView
		 * @param url  the URL loaded
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			FenmezoFormActivity.this.runOnUiThread(new PageLoadedRunnable(this, view));
		}

		/**
		 * Called by the WebView infrastructure when the loading of a page fails.
		 *
		 * @param view         the WebView that the error is for
		 * @param errorCode    the error code that Android supplied
		 * @param description  the error description
		 * @param failingUrl   the URL whose load failed
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			FenmezoFormActivity.this.showErrorDialog(description);
		}

		/**
		 * Called by the WebView infrastructure when an SSL error is encountered. We cancel the
		 * load and report an error to the user.
		 *
		 * @param view    the WebView in question
		 * @param handler the SslErrorHandler to tell the WebView whether to proceed or cancel
		 * @param error   the SslError
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			final String errorMessage =
				FenmezoFormActivity.this.getString(uk.nimbl.educatorsolutions.R.string.fenmezo_dialog_ssl_error)
				+ ' ' + error.getUrl()
				+ "\n\n" + error;
			FenmezoFormActivity.this.showErrorDialog(errorMessage);
			// The load is cancelled rather than continued past the certificate error. The dialog
			// does not wait for the user.
			handler.cancel();
		}

		/**
		 * Called when the WebView loads a URL. This is used to capture the form cancellation /
		 * completion callbacks from Fenmezo, and to pass ext-http(s) and mailto URLs to other apps.
		 *
		 * @param view the WebView in question
		 * @param url  the URL loaded
		 * @return true to stop us from loading the URL, false to let the URL load
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			// Scheme comparisons are case-sensitive, so only lowercase schemes are intercepted.
			// Every branch that handles a URL returns true, so the WebView never loads it itself.
			if ("fenmezo".equals(uri.getScheme())) {
				// handle special Fenmezo messages
				if (FenmezoFormActivity.this.isUriAction(uri, FenmezoFormActivity.FENMEZO_ACTION_CANCEL)) {
					FenmezoFormActivity.this.setResult(RESULT_CANCELED);
					FenmezoFormActivity.this.showQueryMessage(uri);
					// setResult must come before finish for the caller to receive the result.
					FenmezoFormActivity.this.finish();
					return true;
				} else if (FenmezoFormActivity.this.isUriAction(uri, FenmezoFormActivity.FENMEZO_ACTION_FORBIDDEN)) {
					// Unlike done and cancel, forbidden leaves the activity open behind the
					// dialog.
					FenmezoFormActivity.this.showErrorDialog(FenmezoFormActivity.this.getString(uk.nimbl.educatorsolutions.R.string.fenmezo_dialog_message_forbidden));
					return true;
				} else if (FenmezoFormActivity.this.isUriAction(uri, FenmezoFormActivity.FENMEZO_ACTION_DONE)) {
					FenmezoFormActivity.this.setResult(RESULT_OK);
					FenmezoFormActivity.this.showQueryMessage(uri);
					FenmezoFormActivity.this.finish();
					return true;
				} else {
					DebugLog.log("Unhandled fenmezo URL: " , url);
					FenmezoFormActivity.this.showErrorDialog(
						FenmezoFormActivity.this.getString(uk.nimbl.educatorsolutions.R.string.fenmezo_dialog_message_unhandled) + uri.getSchemeSpecificPart()
					);
					return true;
				}
			} else if ("ext-http".equals(uri.getScheme()) || "ext-https".equals(uri.getScheme())) {
				// open in an external browser
				try {
					Uri externalUri = Uri.parse(url.substring(4)); // chop off ext-
					FenmezoFormActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, externalUri));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(FenmezoFormActivity.this, uk.nimbl.educatorsolutions.R.string.no_external_browser_message, Toast.LENGTH_LONG).show();
				}
				// Returns true even when no app can open the link, so ext- URLs are never loaded
				// in this WebView.
				return true;
			} else if ("mailto".equals(uri.getScheme())) {
				// handle mailto:
				try {
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					FenmezoFormActivity.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(FenmezoFormActivity.this, uk.nimbl.educatorsolutions.R.string.no_external_email_client_message, Toast.LENGTH_LONG).show();
				}
				return true;
			} else {
				// allow all other URLs to load in this WebView
				return false;
			}
		}
	}

	/**
	 * A DialogFragment which is shown on receiving an error.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			Bundle args = this.getArguments();

			return builder.setTitle(args.getString("title"))
			              .setMessage(args.getString("message"))
			              .setPositiveButton(uk.nimbl.educatorsolutions.R.string.dialog_ok, new DialogOkListener(this))
			              .create();
		}
	}
}
