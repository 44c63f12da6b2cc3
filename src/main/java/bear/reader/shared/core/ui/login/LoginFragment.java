package bear.reader.shared.core.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bear.reader.shared.core.delegate.DeepLinkDelegate;
import bear.reader.shared.core.util.LoginRequest;
import uk.co.dalnotra.reader.ui.fenmezo.ForgotPasswordActivity;
import uk.co.dalnotra.reader.ui.fenmezo.RegisterActivity;
import uk.nimbl.educatorsolutions.R;

/**
 * The sign-in screen's form, with its buttons for registering and for a forgotten password.
 * A filled form goes to the activity's {@link Listener}.
 */
public class LoginFragment extends LoginFormFragment {
    /**
     * Starts the sign-in with a filled form.
     */
    public interface Listener {
        void startLogin(LoginRequest loginRequest);
    }

    public Listener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.listener = (Listener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the activity, so that its delegate receives the result.
                getActivity().startActivityForResult(new Intent(getActivity(), RegisterActivity.class),
                        DeepLinkDelegate.REQUEST_REGISTER);
            }
        });
        view.findViewById(R.id.login_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ForgotPasswordActivity.class));
            }
        });
        return view;
    }

    @Override
    public void submit(LoginRequest request) {
        this.listener.startLogin(request);
    }
}
