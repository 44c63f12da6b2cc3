/*
 * Tests the account web forms without a network. The @Before method points the mobapi endpoint at
 * localhost port 9 and stores a token, and PostingWebView replaces WebView so that postUrl records
 * its body. The page's side is played by passing "fenmezo:" URLs to the web view client's
 * shouldOverrideUrlLoading and by calling the "formIdentifier" bridge reflectively. Each call is
 * followed by idling the main looper, so posted work such as a dialog or a finish has happened
 * before the asserts. Results come from the shadow activity, the latest toast, and the dialog
 * fragment tagged "kodiakerrordialog".
 */
package uk.co.dalnotra.reader.ui.fenmezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.fenmezo.form.FenmezoFormActivity;
import app.reader.util.ReaderUtils;
import uk.co.dalnotra.reader.ui.fenmezo.AuthenticatedFenmezoActivity.FenmezoForm;
import uk.nimbl.educatorsolutions.R;

/**
 * The web forms: what each loads or posts, and what each answer of the page does. The test plays
 * the page's part through the web view client and the "formIdentifier" bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FenmezoFormTest.PostingWebView.class)
public class FenmezoFormTest {
    /** Records what is posted, as the host's web view would send it. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * The last body passed to postUrl, decoded with the platform default charset. It stays
         * null until something is posted.
         */
        public String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            this.postedBody = new String(body);
            // Loading the URL afterwards makes getUrl report the posted address, which the tests
            // compare.
            loadUrl(url);
        }
    }

    private Context app;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        ReaderUtils.setMobapiEndpoint(app, "http://localhost:9/mobapi/");
        ReaderUtils.getReaderPrefs(app).edit().putString("auth-token", "t0k").apply();
    }

    /** Opens an account form as the library's menu does. */
    private AuthenticatedFenmezoActivity open(FenmezoForm form) {
        // The form to open travels in the extra "uk.co.dalnotra.reader.kodiakform".
        Intent intent = new Intent(app, AuthenticatedFenmezoActivity.class).putExtra("uk.co.dalnotra.reader.kodiakform", form);
        return Robolectric.buildActivity(AuthenticatedFenmezoActivity.class, intent).setup().get();
    }

    private static PostingWebView web(FenmezoFormActivity activity) {
        return (PostingWebView) Shadow.extract(activity.webView);
    }

    private static boolean page(FenmezoFormActivity activity, String url) {
        // True means the activity handled the URL itself. False leaves the web view to load it.
        boolean handled = web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private static String errorShown(FenmezoFormActivity activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("kodiakerrordialog");
        // Null when no error dialog is showing. Otherwise it is the message argument the dialog
        // was created with.
        return dialog == null ? null : dialog.getArguments().getString("message");
    }

    @Test
    public void accountDetailsPostsTheTokenAndAssignedAsksForSync() {
        AuthenticatedFenmezoActivity form = open(FenmezoForm.ACCOUNT_DETAILS);
        assertEquals("http://localhost:9/login-mob/?next=account-details/", form.webView.getUrl());
        // The token "t0k" comes from the prefs set in the @Before method, and the platform, app
        // version and interface language follow as form fields.
        assertEquals("token=t0k&platform=a&app_version=1&bear_interface_language=en", web(form).postedBody);

        // The "assigned" answer finishes with RESULT_ACTION_SYNC and shows its message as a toast.
        assertTrue(page(form, "fenmezo:assigned?message=Code+used"));
        assertEquals(AuthenticatedFenmezoActivity.RESULT_ACTION_SYNC, shadowOf(form).getResultCode());
        assertEquals("Code used", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
    }

    @Test
    public void doneAndCancelCloseWithTheirMessage() {
        FenmezoFormActivity form = open(FenmezoForm.CHANGE_PASSWORD);
        // The message is URL-decoded, so "Saved%21+100%25" becomes "Saved! 100%".
        assertTrue(page(form, "fenmezo:done?a=1&message=Saved%21+100%25"));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Saved! 100%", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        form = open(FenmezoForm.INVITATION_CODE);
        assertTrue(page(form, "fenmezo:cancel"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());

        form = open(FenmezoForm.ACTIVATION_CODE);
        // The close menu item cancels just as "fenmezo:cancel" does.
        shadowOf(form).clickMenuItem(R.id.fenmezo_close);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
    }

    @Test
    public void eachRefusalShowsItsErrorOnlyOnce() {
        // Each refusal maps to its own string. An unknown action gets the unhandled message with
        // the action's name appended, so "fenmezo:whatever" ends in "whatever". The query is not
        // part of the action, as "badnext?x=1" shows.
        String[][] cases = {
            {"fenmezo:forbidden", app.getString(R.string.fenmezo_dialog_message_forbidden)},
            {"fenmezo:badauth", app.getString(R.string.fenmezo_dialog_message_badauth)},
            {"fenmezo:badnext?x=1", app.getString(R.string.fenmezo_dialog_message_badnext)},
            {"fenmezo:timeout", app.getString(R.string.fenmezo_dialog_message_timeout)},
            {"fenmezo:whatever", app.getString(R.string.fenmezo_dialog_message_unhandled) + "whatever"},
        };
        for (String[] c : cases) {
            FenmezoFormActivity form = open(FenmezoForm.ACCOUNT_DETAILS);
            assertTrue(page(form, c[0]));
            assertEquals(c[1], errorShown(form));
            assertFalse(form.isFinishing());
            // A second refusal while a dialog is up must leave the first message showing, so the
            // dialogs do not stack.
            page(form, "fenmezo:timeout");
            assertEquals(c[1], errorShown(form));
        }
    }

    @Test
    public void outsideLinksGoToOtherAppsAndOthersLoadHere() {
        FenmezoFormActivity form = open(FenmezoForm.ACCOUNT_DETAILS);
        // An "ext-" prefix is stripped and the rest is opened in another app with ACTION_VIEW. A
        // mailto link opens ACTION_SENDTO, and a plain http URL returns false so the web view
        // loads it, with no error.
        assertTrue(page(form, "ext-https://example.org/terms"));
        Intent view = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/terms", view.getDataString());
        assertTrue(page(form, "mailto:help@example.org"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(form).getNextStartedActivity().getAction());
        assertFalse(page(form, "http://localhost:9/account-details/"));
        assertNull(errorShown(form));
    }

    @Test
    public void theLoadedPageMustReportTheExpectedForm() throws Exception {
        FenmezoFormActivity form = open(FenmezoForm.ACCOUNT_DETAILS);
        // Finishing a page injects a script that reports the page's form name through
        // formIdentifier.didLoadForm, and the test then answers as that script would.
        web(form).getWebViewClient().onPageFinished(form.webView, form.webView.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web(form).getLastEvaluatedJavascript().contains("formIdentifier.didLoadForm("));

        Object bridge = web(form).getJavascriptInterface("formIdentifier");
        Method didLoadForm = bridge.getClass().getMethod("didLoadForm", String.class);
        // This lets the reflective call go through even if the bridge's class is not public.
        didLoadForm.setAccessible(true);
        didLoadForm.invoke(bridge, "account_details");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(errorShown(form));
        // A form name other than the expected "account_details" shows the identification-failed
        // message followed by the current URL.
        didLoadForm.invoke(bridge, "register");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.fenmezo_dialog_form_identification_failed) + form.webView.getUrl(),
                errorShown(form));
    }

    @Test
    public void registerReturnsTheTokenAndUser() {
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String url = form.webView.getUrl();
        assertTrue(url, url.startsWith("http://localhost:9/register/?device_info=android"));
        assertTrue(url, url.contains("&platform=a&app_version=1&app_id=uk.nimbl.educatorsolutions&device_id="));

        // A missing field keeps the form open.
        page(form, "fenmezo:register?token=abc");
        assertFalse(form.isFinishing());
        // Both token and user are needed, and each is URL-decoded. For example, "a%2Bb%26c"
        // becomes "a+b&c", so an encoded '&' stays inside the token instead of splitting it.
        assertTrue(page(form, "fenmezo:register?token=a%20b&user=u1"));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent data = shadowOf(form).getResultIntent();
        assertEquals("a b", data.getStringExtra("uk.co.dalnotra.reader.token"));
        assertEquals("u1", data.getStringExtra("uk.co.dalnotra.reader.user_identifier"));
        assertTrue(page(form, "fenmezo:register?token=a%2Bb%26c&user=u1"));
        assertEquals("a+b&c", shadowOf(form).getResultIntent().getStringExtra("uk.co.dalnotra.reader.token"));
    }

    @Test
    public void forgotPasswordLoadsWithTheLanguageHeader() {
        ForgotPasswordActivity form = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        assertTrue(form.webView.getUrl().startsWith("http://localhost:9/forgot-password/?device_info="));
        // The interface language, "en" here, is sent as the X-Bear-Interface-Language request
        // header.
        assertEquals("en", web(form).getLastAdditionalHttpHeaders().get("X-Bear-Interface-Language"));
    }
}
