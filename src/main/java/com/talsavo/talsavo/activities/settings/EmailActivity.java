/*
 * Collects an email and password, validates them, then either hands them back to the caller or
 * saves them to the account. The Provision extra picks the mode. In provision mode the values, or
 * a reset flag from the reset button, go back in the result Intent and nothing is sent. Otherwise
 * saveEmail puts the email and password through the account loader behind a blocking progress
 * dialog and finishes only on success. An incoming Email extra prefills the field and picks the
 * verified or not-verified text.
 */
package com.talsavo.talsavo.activities.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.loaders.AccountUserDataLoader;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.loaders.LoaderError;
import com.talsavo.talsavo.models.AccountUser;

import java.util.EnumSet;
import java.util.List;

public class EmailActivity extends BaseActivity {
    EditText mEmailView;
    EditText mConfirmView;
    EditText mPasswdView;
    /**
     * Set once from the Provision extra. It controls the up button, which buttons show, and where
     * the submit result goes.
     */
    Boolean mByProvision;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_email);

        final Intent mainIntent = getIntent();
        mByProvision = mainIntent.getBooleanExtra("Provision", false);

        // Up navigation is hidden in provision mode, so the screen is left only by submitting,
        // resetting or pressing Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!mByProvision);
        mEmailView = (EditText) findViewById(R.id.email_edittext);
        mPasswdView = (EditText) findViewById(R.id.password_edittext);
        mConfirmView = (EditText) findViewById(R.id.confirm_edittext);
        final Button resetButton = (Button) findViewById(R.id.reset_button);
        final TextView registerText = (TextView) findViewById(R.id.register_or_change);

        if (mByProvision) {
            registerText.setVisibility(View.GONE);
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Intent intent = new Intent();
                    // The caller receives RESULT_OK with Reset true and no email or password
                    // extras, which tells this result apart from a submit.
                    intent.putExtra("Reset", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else {
            resetButton.setVisibility(View.GONE);
        }

        String email = mainIntent.getStringExtra("Email");
        // When no email is passed, the reset button is hidden even in provision mode; an empty
        // string counts the same as a missing extra.
        if (!TextUtils.isEmpty(email)) {
            boolean verified = mainIntent.getBooleanExtra("verified", false);
            if (verified) {
                registerText.setText(R.string.email_verified);
            } else {
                registerText.setText(R.string.not_verified);
                TextView infoText = (TextView) findViewById(R.id.email_infotext);
                infoText.setText(R.string.email_need_verify);
            }
            mEmailView.setText(email);
        } else {
            resetButton.setVisibility(View.GONE);
        }

        Button submitButton = (Button) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Reset errors.
                mEmailView.setError(null);
                mPasswdView.setError(null);
                mConfirmView.setError(null);

                // Store the entered values.
                final String email = mEmailView.getText().toString();
                final String passwd = mPasswdView.getText().toString();
                final String confirm = mConfirmView.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Checks run confirm, then password, then email, and each failure overwrites
                // focusView, so focus lands on the topmost bad field. For example, an empty email
                // with a short password focuses the email field while both show their errors.
                if (TextUtils.isEmpty(confirm)) {
                    mConfirmView.setError(getString(R.string.error_field_required));
                    focusView = mConfirmView;
                    cancel = true;
                } else if (!confirm.equals(passwd)) {
                    mConfirmView.setError(getString(R.string.error_different_password));
                    focusView = mConfirmView;
                    cancel = true;
                }

                if (TextUtils.isEmpty(passwd)) {
                    mPasswdView.setError(getString(R.string.error_field_required));
                    focusView = mPasswdView;
                    cancel = true;
                } else if (passwd.length() < 8) {
                    mPasswdView.setError(getString(R.string.error_invalid_password));
                    focusView = mPasswdView;
                    cancel = true;
                }

                if (TextUtils.isEmpty(email)) {
                    mEmailView.setError(getString(R.string.error_field_required));
                    focusView = mEmailView;
                    cancel = true;
                } else if (!email.contains("@") || email.length() < 3) {
                    mEmailView.setError(getString(R.string.error_invalid_email));
                    focusView = mEmailView;
                    cancel = true;
                }

                if (cancel) {
                    // focusView is non-null here because every branch that sets cancel also sets
                    // it.
                    focusView.requestFocus();
                } else {
                    if (mByProvision) {
                        final Intent intent = new Intent();
                        intent.putExtra("Email", email);
                        intent.putExtra("Passwd", passwd);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // A non-focusable email field is taken as a change of an existing address;
                        // the flag is passed on to saveEmail.
                        boolean isChange = !mEmailView.isFocusable();
                        saveEmail(isChange, email, passwd);
                    }
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a partial update whose mask names only EMAIL and PASSWD, so only those fields of the
     * new AccountUser, plus the account id, are meant to be applied. The dialog is not cancelable,
     * so the user waits for one of the two callbacks, and each of them dismisses it.
     */
    void saveEmail(final boolean isChange, final String email, final String passwd) {
        final ProgressDialog dlg = new ProgressDialog(this);
        dlg.setMessage(getText(R.string.wait_msg));
        dlg.setIndeterminate(true);
        dlg.setCancelable(false);
        dlg.show();

        AccountUserDataLoader loader = getDataManager().getAccountUserLoader();
        AccountUser accountUser = new AccountUser();
        accountUser.id = loader.getAccountId();
        accountUser.email = email;
        accountUser.passwd = passwd;
        loader.put(accountUser, EnumSet.of(AccountUser.Mask.EMAIL, AccountUser.Mask.PASSWD), new DataLoader.Listener<AccountUser>() {
            @Override
            public void onDataLoaded(AccountUser accountUser) {
                dlg.dismiss();
                // No data goes back; the caller only learns that the save succeeded.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onListDataLoaded(List<AccountUser> accountUsers) {

            }
        }, new DataLoader.ErrorListener() {
            @Override
            public void onDataFailed(LoaderError error) {
                // On failure the screen stays open with the entered values, so the user can retry.
                dlg.dismiss();
                new AlertDialog.Builder(EmailActivity.this)
                        .setTitle(R.string.title_error)
                        .setMessage(error.getMessage())
                        .setNeutralButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
        });
    }

}
