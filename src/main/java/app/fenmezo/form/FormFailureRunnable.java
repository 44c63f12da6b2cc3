package app.fenmezo.form;

import uk.nimbl.educatorsolutions.R;

/**
 * A Runnable posted to the UI thread to notify the user that an unexpected form was loaded.
 */
public class FormFailureRunnable implements Runnable {
	public final FenmezoFormActivity activity;

	/**
	 * Constructor.
	 * @param activity the activity, so that this Runnable can call showErrorDialog
	 * and find the current WebView URL.
	 */
	public FormFailureRunnable(final FenmezoFormActivity activity) {
		this.activity = activity;
	}

	/**
	 * Invokes FenmezoFormActivity.showErrorDialog on the activity.
	 */
	@Override
	public void run() {
		// The message is the localized text followed directly by the WebView's current URL. The
		// URL is read when run executes, not when the runnable is constructed.
		this.activity.showErrorDialog(
			this.activity.getString(R.string.fenmezo_dialog_form_identification_failed) + FenmezoFormActivity.getWebView(this.activity).getUrl()
		);
	}
}
