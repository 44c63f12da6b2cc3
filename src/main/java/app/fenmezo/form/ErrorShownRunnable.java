package app.fenmezo.form;

/**
 * A Runnable posted to the UI thread when a form's error dialog is shown: it stops the web view
 * loading what is left of the failed form.
 */
public class ErrorShownRunnable implements Runnable {
	public final FenmezoFormActivity activity;

	public ErrorShownRunnable(final FenmezoFormActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		FenmezoFormActivity.getWebView(this.activity).stopLoading();
	}
}
