/*
 * Passcode entry screen that runs in one of two modes chosen by the "types" extra: checking the
 * stored passcode, or setting a new one by entering it twice. The OK button is enabled only when
 * the field holds exactly PASSCODE_LENGTH characters. In set mode the first press stores the entry
 * and the second compares it; a match is saved through the account loader, flagged on the
 * DataManager and returned as RESULT_OK. In check mode the entry is checked with the device id,
 * and success clears the pause time before finishing.
 */
package com.talsavo.talsavo.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talsavo.talsavo.App;
import com.talsavo.talsavo.DataManager;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.loaders.AccountUserDataLoader;

public class GoPasscodeActivity extends ActionBarActivity {
    public static final int PASSCODE_CHECK = 0;
    public static final int PASSCODE_SET = 1;
    static final int PASSCODE_LENGTH = 4;

    TextView mPasscodeTextView;
    EditText mPasscodeEditText;
    Button mOkBtn;
    TextView mRestartTextView;
    /**
     * In set mode, holds the first entry; null means the screen is waiting for the first entry.
     */
    String mPasscode;
    int mType;

    long mLastClickTime = 0;

    private DataManager mDataManager;
    private AccountUserDataLoader mDataLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);

        Bundle bundle = getIntent().getExtras();
        // getExtras is dereferenced directly, so the starting intent must carry extras such as
        // those built by createBundle.
        mType = bundle.getInt("types", PASSCODE_CHECK);

        // Setup actionbar
        ActionBar actionBar = getSupportActionBar();
        // Set mode allows up navigation; check mode hides it so the screen cannot be left that
        // way.
        if (mType == PASSCODE_SET) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_passcode_set);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        mDataManager = ((App) getApplication()).getDataManager();
        mDataLoader  = mDataManager.getAccountUserLoader();
        mPasscodeTextView = (TextView) findViewById(R.id.passcode_textview);
        mRestartTextView = (TextView) findViewById(R.id.restart_textview);
        mOkBtn = (Button) findViewById(R.id.ok_btn);
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mType == PASSCODE_SET) {
                    if (mPasscode == null) {
                        mPasscode = mPasscodeEditText.getText().toString();
                        mPasscodeTextView.setText(R.string.reenter_passcode);
                        mRestartTextView.setVisibility(View.INVISIBLE);
                        mOkBtn.setText(android.R.string.ok);
                        // Disabled because the field is cleared below; it is enabled again once
                        // four characters are typed.
                        mOkBtn.setEnabled(false);
                    } else {
                        if (mPasscode.equals(mPasscodeEditText.getText().toString())) {
                            // The screen finishes only when the save reports success; otherwise it
                            // stays on the re-entry step.
                            if (mDataLoader.setPasscode(mPasscode)) {
                                mDataManager.setNeedPasscode();
                                setResult(RESULT_OK);
                                finish();
                            }
                        } else {
                            // A mismatch returns to the first-entry state, so both entries must be
                            // typed again.
                            mPasscode = null;
                            mPasscodeTextView.setText(R.string.incorrect_passcode);
                            mRestartTextView.setVisibility(View.VISIBLE);
                            mOkBtn.setText(R.string.button_continue);
                        }
                    }
                    // The field is cleared after either set-mode press.
                    mPasscodeEditText.setText(null);
                } else {
                    mPasscode = mPasscodeEditText.getText().toString();
                    long did = mDataManager.getDeviceLoader().getDeviceIdLong();
                    if (mDataLoader.checkPasscode(mPasscode, did)) {
                        setResult(RESULT_OK);
                        // A correct check clears the pause time in BaseActivity as well as
                        // returning RESULT_OK.
                        BaseActivity.clearPauseTime();
                        finish();
                    } else {
                        mPasscodeEditText.setText(null);
                        mPasscodeTextView.setText(R.string.incorrect_passcode);
                    }
                }
            }
        });

        mOkBtn.setText(mType == PASSCODE_SET ? R.string.button_continue : android.R.string.ok);

        // Assigned after the click listener is created; that is fine because the listener reads
        // the field only when clicked, after onCreate.
        mPasscodeEditText = (EditText) findViewById(R.id.passcode_edittext);
        mPasscodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, "123" leaves the button disabled and "1234" enables it; a fifth
                // character would disable it again.
                mOkBtn.setEnabled(s.length() == PASSCODE_LENGTH);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public static Bundle createBundle(boolean check) {
        Bundle bundle= new Bundle();
        // true selects check mode and false selects set mode.
        bundle.putInt("types", check ? PASSCODE_CHECK : PASSCODE_SET);
        return bundle;
    }
}
