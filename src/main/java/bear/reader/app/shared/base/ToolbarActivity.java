package bear.reader.app.shared.base;

import app.base.BaseActivity;

/**
 * Base of the screens that show the app's action bar with their own menu, such as a publication's
 * long description.
 */
public class ToolbarActivity extends BaseActivity {
}
