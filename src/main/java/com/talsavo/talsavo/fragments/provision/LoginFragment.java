package com.talsavo.talsavo.fragments.provision;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.provision.ProvisionActivity;
import com.talsavo.talsavo.fragments.BaseFragment;

/**
 * A login screen that offers login via email/password.
 */

public class LoginFragment extends BaseFragment {

    /**
     * The email rule is at least 3 characters and an "@". The shortest accepted address is "a@b".
     */
    public static final int MIN_EMAIL_LENGTH = 3;
    public static final int MIN_PASSWORD_LENGTH = 8;

    ProvisionActivity mActivity;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;

    /**
     * Shows the action bar with the sign-in title. It checks the form locally before handing the
     * values to the activity's login.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (ProvisionActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        setActionBarTitle(R.string.title_sign_in);

        mActivity.showActionBar(true);

        // Set up the login form.
        mEmailView = (EditText) v.findViewById(R.id.email);

        mPasswordView = (EditText) v.findViewById(R.id.password);

        View mEmailSignInButton = v.findViewById(R.id.sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset errors.
                mEmailView.setError(null);
                mPasswordView.setError(null);

                // Store values at the time of the login attempt.
                String email = mEmailView.getText().toString();
                String password = mPasswordView.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check for a valid password.
                if (TextUtils.isEmpty(password)) {
                    mPasswordView.setError(getString(R.string.error_field_required));
                    focusView = mPasswordView;
                    cancel = true;
                } else if (password.length() < MIN_PASSWORD_LENGTH) {
                    mPasswordView.setError(getString(R.string.error_invalid_password));
                    focusView = mPasswordView;
                    cancel = true;
                }

                // Check for a valid email address.
                if (TextUtils.isEmpty(email)) {
                    mEmailView.setError(getString(R.string.error_field_required));
                    focusView = mEmailView;
                    cancel = true;
                } else if (!email.contains("@") || email.length() < MIN_EMAIL_LENGTH) {
                    mEmailView.setError(getString(R.string.error_invalid_email));
                    focusView = mEmailView;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt login and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // attemptLogin runs only when both fields passed. No request is made while any
                    // error is shown.
                    mActivity.attemptLogin(email, password);
                }
            }
        });
        return v;
    }
}
