package app.base;

import android.support.v4.app.FragmentActivity;

/**
 * The plain base of the library and help screens: a support-library activity on the app's
 * framework theme, whose action bar the screens reach through getActionBar().
 */
public class BaseActivity extends FragmentActivity {
}
