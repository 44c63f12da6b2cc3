package bear.reader.shared.core.ui.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import bear.reader.shared.core.util.LoginRequest;
import uk.nimbl.educatorsolutions.R;

/**
 * The sign-in form: user name, password and the sign-in button. An empty field is refused here,
 * before anything is sent; a filled form goes to {@link #submit(LoginRequest)}.
 */
public abstract class LoginFormFragment extends Fragment implements View.OnClickListener {
    public EditText userNameField;
    public EditText passwordField;
    public View signInButton;
    public View progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        this.userNameField = (EditText) view.findViewById(R.id.login_user_name);
        this.passwordField = (EditText) view.findViewById(R.id.login_password);
        this.signInButton = view.findViewById(R.id.login_sign_in);
        this.progress = view.findViewById(R.id.login_progress);
        this.signInButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        String userName = this.userNameField.getText().toString().trim();
        String password = this.passwordField.getText().toString();
        if (userName.isEmpty()) {
            this.userNameField.setError(getString(R.string.login_field_required));
        } else if (password.isEmpty()) {
            this.passwordField.setError(getString(R.string.login_field_required));
        } else {
            submit(new LoginRequest(userName, password));
        }
    }

    /**
     * Sends a filled form.
     */
    public abstract void submit(LoginRequest request);

    /**
     * Shows the progress in place of the sign-in button while a request waits for its answer.
     */
    public void setLoading(boolean loading) {
        if (this.signInButton == null) {
            return;
        }
        this.signInButton.setEnabled(!loading);
        this.progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
