/*
 * Runs LoginActivity under Robolectric through its sign-in form, the session screen, launch
 * intents and the register result. Each test reads results from the reader preferences through
 * stored() and from the activity that starts next. Tests that need the server start it through
 * StandIn and stop it in finally. nextScreen pumps the main looper, because the switch to the
 * library comes after work off the main thread.
 */
package uk.co.dalnotra.reader.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.reader.util.ReaderUtils;
import bear.reader.shared.core.ui.login.SessionFragment;
import stubs.mobapi.MobapiServer;
import stubs.mobapi.StandIn;
import uk.co.dalnotra.reader.ui.fenmezo.RegisterActivity;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.educatorsolutions.R;

/**
 * The sign-in screen: the form, the session screen of a signed-in user, a launch that names a
 * publication, and the register form's result.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() takes the activity through create, start and resume; a null intent gives the default
     * launch.
     */
    private static LoginActivity launch(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the activity starts its next screen, as the host would. */
    private static Intent nextScreen(Activity activity) throws InterruptedException {
        // Polls up to 200 times with 25 ms sleeps, so it gives up after about 5 s and returns
        // null.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(25);
        }
        return null;
    }

    /**
     * Fills both fields and clicks sign in. Validation or the request then runs from that click.
     */
    private static void submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_sign_in).performClick();
    }

    private String stored(String key) {
        return ReaderUtils.getReaderPrefs(app).getString(key, null);
    }

    @Test
    public void goodCredentialsStoreTheTokenAndOpenTheLibrary() throws Exception {
        MobapiServer server = StandIn.start();
        try {
            LoginActivity login = launch(null);
            submit(login, StandIn.USER, StandIn.PASSWORD);
            shadowOf(Looper.getMainLooper()).idle();
            // The button stays disabled while the request is in flight.
            assertFalse(login.findViewById(R.id.login_sign_in).isEnabled());
            Intent next = nextScreen(login);
            assertEquals(PublicationListActivity.class.getName(), next.getComponent().getClassName());
            // The stored token must belong to a user the server knows.
            assertNotNull(server.userFor(stored("auth-token")));
            assertEquals("pupil-1", stored("user-identifier"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void wrongCredentialsShowTheRefusalAndTheFormAgain() throws Exception {
        MobapiServer server = StandIn.start();
        try {
            LoginActivity login = launch(null);
            submit(login, StandIn.USER, "wrong");
            // Drains the server work first, so the refusal dialog exists by the time it is looked
            // up.
            StandIn.drain();
            Fragment dialog = login.getSupportFragmentManager().findFragmentByTag("messagedialog");
            assertEquals("Unable to Sign In", dialog.getArguments().getString("title"));
            assertEquals(app.getString(R.string.error_login_rejected_xp), dialog.getArguments().getString("message"));
            assertNull(stored("auth-token"));
            assertTrue(login.findViewById(R.id.login_sign_in).isEnabled());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anEmptyFieldIsRefusedByTheForm() {
        LoginActivity login = launch(null);
        submit(login, "pupil", "");
        // An empty password shows the field-required error, and no loginTaskFragment is added, so
        // no request starts.
        assertEquals(app.getString(R.string.login_field_required),
                ((EditText) login.findViewById(R.id.login_password)).getError().toString());
        assertNull(login.getSupportFragmentManager().findFragmentByTag("loginTaskFragment"));
        // A user name of only a space is refused in the same way.
        submit(login, " ", "secret");
        assertNotNull(((EditText) login.findViewById(R.id.login_user_name)).getError());
        assertNull(login.getSupportFragmentManager().findFragmentByTag("loginTaskFragment"));
    }

    @Test
    public void aSignedInUserSeesTheSessionThenTheLibrary() throws Exception {
        // A stored token and user identifier mark the user as signed in before launch.
        ReaderUtils.getReaderPrefs(app).edit().putString("auth-token", "t").putString("user-identifier", "u7").apply();
        LoginActivity login = launch(null);
        Fragment shown = login.getSupportFragmentManager().findFragmentById(R.id.login_fragment_container);
        assertTrue(shown instanceof SessionFragment);
        assertEquals(PublicationListActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aLaunchNamingAPublicationOpensTheReaderThere() throws Exception {
        ReaderUtils.getReaderPrefs(app).edit().putString("auth-token", "t").apply();
        Intent launchIntent = new Intent(app, LoginActivity.class)
                .putExtra("fs_publication_code", "pub1").putExtra("page_id", "p2");
        // No looper pumping is needed: the reader is already started during setup, with both
        // extras passed through.
        Intent next = shadowOf(launch(launchIntent)).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pub1", next.getStringExtra("fs_publication_code"));
        assertEquals("p2", next.getStringExtra("page_id"));
    }

    @Test
    public void theRegisterResultSignsTheUserIn() throws Exception {
        LoginActivity login = launch(null);
        login.findViewById(R.id.login_register).performClick();
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        shadowOf(login).receiveResult(register, Activity.RESULT_OK, new Intent()
                .putExtra("uk.co.dalnotra.reader.token", "tok").putExtra("uk.co.dalnotra.reader.user_identifier", "u9"));
        assertEquals("tok", stored("auth-token"));
        assertEquals("u9", stored("user-identifier"));
        assertEquals(PublicationListActivity.class.getName(), nextScreen(login).getComponent().getClassName());
    }
}
