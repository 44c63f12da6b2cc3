package bear.reader.shared.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.app.Fragment;

import app.reader.util.ReaderUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.mobapi.MobapiServer;
import stubs.mobapi.StandIn;
import uk.co.dalnotra.reader.ui.login.LoginActivity;
import uk.nimbl.educatorsolutions.R;

@RunWith(RobolectricTestRunner.class)
public class RegisterTaskTest {
    private MobapiServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LoginActivity signInWith(String password) throws Exception {
        Intent intent = new Intent().putExtra("packageName", "uk.nimbl.educatorsolutions");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        activity.startLogin(new LoginRequest(StandIn.USER, password));
        StandIn.drain();
        return activity;
    }

    @Test
    public void acceptedSignInStoresTheServersToken() throws Exception {
        LoginActivity activity = signInWith(StandIn.PASSWORD);

        String token = ReaderUtils.getAuthToken(activity);
        assertNotNull(server.userFor(token));
        assertEquals("pupil-1", activity.getSharedPreferences("reader", 0).getString("user-identifier", null));
    }

    @Test
    public void refusedSignInShowsTheRejectionMessage() throws Exception {
        LoginActivity activity = signInWith("wrong");

        assertNull(ReaderUtils.getAuthToken(activity));
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("messagedialog");
        assertEquals(activity.getString(R.string.error_login_rejected_xp), dialog.getArguments().getString("message"));
    }
}
