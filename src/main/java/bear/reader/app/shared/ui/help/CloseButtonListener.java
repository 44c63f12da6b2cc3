package bear.reader.app.shared.ui.help;

import android.app.Activity;
import android.view.View;

/**
 * The close button of the help screen: finishes the activity that shows it.
 */
public class CloseButtonListener implements View.OnClickListener {
    public final Activity activity;

    public CloseButtonListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
