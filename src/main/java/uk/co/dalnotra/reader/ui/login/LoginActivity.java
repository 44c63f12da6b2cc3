/*
 * Login entry screen that sends the user on to a deep-link destination or the publication list
 * once a login exists or completes. onCreate first resolves a destination intent through
 * loginDelegate. With a refreshable login it shows a SessionFragment and moves on, either at once
 * or after a splash delay. Otherwise it prepares the login gate and shows LoginFragment. Login
 * requests run in a RegisterTask owned by a retained LoginTaskFragment, and a success ends in
 * onAuthResult, which stores the credentials before openNextScreen starts the next activity and
 * finishes this one.
 */
package uk.co.dalnotra.reader.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import bear.reader.shared.core.delegate.DeepLinkDelegate;
import bear.reader.shared.core.delegate.LoginDelegate;
import bear.reader.shared.core.delegate.LoginGate;
import app.dialog.MessageDialogFragment;
import bear.reader.shared.core.ui.login.LoginCallbacks;
import bear.reader.shared.core.ui.login.LoginFormFragment;
import bear.reader.shared.core.ui.login.LoginFragment;
import bear.reader.shared.core.ui.login.LoginTaskFragment;
import bear.reader.shared.core.ui.login.SessionFragment;
import bear.reader.shared.core.ui.login.SplashDelayFragment;
import bear.reader.shared.core.util.LoginRequest;
import app.reader.util.ReaderUtils;
import bear.reader.shared.core.util.RegisterTask;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.nimbl.educatorsolutions.R;

public class LoginActivity extends FragmentActivity implements LoginCallbacks, LoginFragment.Listener, LoginTaskFragment.Callbacks, SplashDelayFragment.Callbacks {

    /**
     * The factory's object is later cast to both DeepLinkDelegate and LoginGate, so it must
     * implement both or those casts throw ClassCastException.
     */
    public LoginDelegate loginDelegate = DeepLinkDelegate.factory.create(this);


    @Override
    public void startLogin(LoginRequest loginRequest) {
        // The fragment is looked up by tag so that a retained instance surviving recreation is
        // reused rather than replaced.
        FragmentManager fm = getSupportFragmentManager();
        Fragment existing = fm.findFragmentByTag("loginTaskFragment");
        LoginTaskFragment task;
        if (existing instanceof LoginTaskFragment) {
            task = (LoginTaskFragment) existing;
        } else {
            // Retained fragment that keeps the login request alive across configuration changes
            task = new LoginTaskFragment();
            task.setRetainInstance(true);
            fm.beginTransaction().add(task, "loginTaskFragment").commit();
        }

        // Only a fragment still waiting for a request starts a RegisterTask, so repeat calls while
        // a response is pending do nothing. The state then moves to WAITING_FOR_RESPONSE and the
        // loading indicator is refreshed.
        if(task.state == LoginTaskFragment.State.WAITING_FOR_REQUEST) {
            boolean advertise = BearApplication.context.getResources().getBoolean(R.bool.advertise_xp_user_names);
            RegisterTask registerTask = new RegisterTask(null);
            RegisterTask.setEndpoint(registerTask, "xp-register");
            RegisterTask.setRequest(registerTask, loginRequest);
            RegisterTask.setCallbacks(registerTask, task);
            RegisterTask.setXpMode(registerTask, true);
            // The rejection message depends on the advertise_xp_user_names boolean resource.
            RegisterTask.setRejectedMessage(registerTask, advertise ? R.string.error_login_rejected_xp_with_user_names : R.string.error_login_rejected_xp);
            registerTask.executeOnExecutor(ReaderUtils.getExecutor());
            task.state = LoginTaskFragment.State.WAITING_FOR_RESPONSE;
            task.updateLoading(task.isLoading());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // extra package name
        String extraPackage = getIntent().getStringExtra("packageName");
        // An absent extra counts as a mismatch.
        boolean extraPackageMatchesThisApp = (extraPackage != null) && extraPackage.equals(getPackageName());

        Intent destinationIntent = ((DeepLinkDelegate) loginDelegate).resolveIntent(getIntent());
        // With no deep-link destination, no packageName extra naming this app, and the activity
        // not at the root of its task, it closes before any layout is set.
        if (destinationIntent == null && !extraPackageMatchesThisApp && !isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.login_activity);

        // If we already have a valid login, skip the login screen
        if (ReaderUtils.refreshLogin(this)) {
            // Only added on a fresh start, because on recreation the fragment manager restores the
            // existing SessionFragment and adding another would duplicate it.
            if (savedInstanceState == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.login_fragment_container, new SessionFragment());
                ft.commit();
            }
            // With no destination the splash delay runs first; a deep link skips it and opens the
            // destination directly.
            if(destinationIntent == null)
                runSplashDelay();
            else
                openNextScreen();
            return;
        }


        ((LoginGate) loginDelegate).prepare();

        // Disable landscape mode unless the application has been optimised for it.
        boolean landscapeLogin = getResources().getBoolean(R.bool.login_allow_landscape_login_screen);
        // Portrait is forced unless the login_allow_landscape_login_screen resource is true.
        if (!landscapeLogin) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Else show the LoginFragment
		if (savedInstanceState == null) {
            showLoginFragment();
		}
	}

	public void showLoginFragment(){
		// Check that the activity is using the layout version with
        // the fragment_container FrameLayout
        View fragmentContainer = findViewById(R.id.login_fragment_container);
        // If the inflated layout has no login_fragment_container, no fragment is added.
        if (fragmentContainer != null) {

            // Create an instance of LoginFragment
            LoginFragment firstFragment = new LoginFragment();


            // Add the fragment to the 'fragment_container' FrameLayout
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.login_fragment_container, firstFragment);
            ft.commit();
        }
	}

    public void runSplashDelay(){
        FragmentManager fm = getSupportFragmentManager();
        Fragment existing = fm.findFragmentByTag("splashDelayTask");
        SplashDelayFragment dataFragment;
        if (existing instanceof SplashDelayFragment) {
            dataFragment = (SplashDelayFragment) existing;
        } else {
            dataFragment = new SplashDelayFragment();
            dataFragment.setRetainInstance(true);
            fm.beginTransaction().add(dataFragment, "splashDelayTask").commit();
        }
        // The delay starts only from STATE_NEW, so a retained fragment already waiting is reused
        // without starting a second DelayTask.
        if(dataFragment.state == SplashDelayFragment.State.STATE_NEW){
            dataFragment.state = SplashDelayFragment.State.STATE_WAITING;
            dataFragment.new DelayTask().execute();
        }
    }

	@Override
	public void onAuthResult(boolean bypassed, String authToken, String userIdentifier) {

		Context context = BearApplication.context;

		ReaderUtils.ensureSyncAccount(context);
				
		// The two branches keep bypass and auth-token exclusive in the "reader" preferences. Each
		// writes one key and removes the other.
		if (bypassed) {
			context.getSharedPreferences("reader", Context.MODE_PRIVATE)
				.edit().putBoolean("bypass", true)
				.remove("auth-token")
				.apply();
		} else {
			context.getSharedPreferences("reader", Context.MODE_PRIVATE)
				.edit().putString("auth-token", authToken)
				.remove("bypass")
				.apply();
		}
		
		// Cleanup is flagged only for a real token login, not for a bypass.
		ReaderUtils.setNeedsSoftResetCleanup(context, !bypassed);
		
		// A null identifier leaves any previously stored user-identifier in place.
		if(userIdentifier != null) {
			context.getSharedPreferences("reader", Context.MODE_PRIVATE)
			.edit().putString("user-identifier", userIdentifier)
			.apply();
		}
		
		openNextScreen();
	}

	@Override
	public void setLoading(boolean loading) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.login_fragment_container);
		// Loading is forwarded only when the container currently holds a LoginFormFragment;
		// otherwise the call has no effect.
		LoginFormFragment loginFormFragment = fragment instanceof LoginFormFragment ? (LoginFormFragment) fragment : null;
		if (loginFormFragment != null) {
			loginFormFragment.setLoading(loading);
		}
	}

	@Override
	public void onLoginSuccess(String authToken, String userIdentifier) {
		this.onAuthResult(false,authToken,userIdentifier);
	}

	@Override
	public void onLoginError(String error) {
		MessageDialogFragment.showMessage(getSupportFragmentManager(), "Unable to Sign In", error);
		// Clears the form's loading state so the user can try again after the dialog.
		this.setLoading(false);
	}

	@Override
	public void onContinue() {
		openNextScreen();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is also passed to the delegate, which may complete a login flow it started.
		super.onActivityResult(requestCode, resultCode, data);
		((DeepLinkDelegate) loginDelegate).handleResult(requestCode, resultCode, data);
	}

	public void openNextScreen() {
		// The destination is resolved again from the launch intent, so a deep link wins over the
		// default publication list.
		Intent destinationIntent = ((DeepLinkDelegate) loginDelegate).resolveIntent(getIntent());
		Intent nextIntent = destinationIntent == null
				? new Intent(getApplicationContext(), PublicationListActivity.class)
				: destinationIntent;
		startActivity(nextIntent);
		// Finishing removes the login screen from the back stack.
		finish();
	}
}
