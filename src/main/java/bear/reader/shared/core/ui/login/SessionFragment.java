/*
 * Builds the view for a signed-in user: it inflates the session layout and fills its text line
 * with the user identifier that the app component holds, or with a plain signed-in line when no
 * identifier is stored.
 */
package bear.reader.shared.core.ui.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.component.AppComponent;
import uk.nimbl.educatorsolutions.R;

/**
 * The view shown to a user who is already signed in while the library opens.
 */
public class SessionFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_session_fragment, container, false);
        // The identifier is read only when the view is created, so a later change shows only after
        // the view is created again.
        String user = AppComponent.Holder.get(getActivity()).userIdentifier;
        ((TextView) view.findViewById(R.id.login_session_text)).setText(user == null
                ? getString(R.string.login_session_signed_in)
                : getString(R.string.login_session_signed_in_as, user));
        return view;
    }
}
