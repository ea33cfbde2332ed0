/*
 * Screen where the user enters the four-digit SMS code sent to their number, with resending held
 * back by a 150-second countdown. onCreateView reads the SMS id and full number from the
 * arguments, shows the number split into calling code and local part, and starts the countdown.
 * Resend restarts that same timer. The verify button is enabled only at exactly four characters
 * and passes the code to the host activity, and onDestroy cancels the timer.
 */
package com.talsavo.talsavo.fragments.provision;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.provision.ProvisionActivity;
import com.talsavo.talsavo.fragments.BaseFragment;
import com.talsavo.libs.Util;

public class VerifyMDNFragment extends BaseFragment{
    static final int AUTH_CODE_LENGTH = 4;
    static final int TICK_COUNT = 150;

	ProvisionActivity mActivity;
	String     mSmsId;
	String     mMsIsdn;
	String     mCountry;

    AlertDialog    mDialog;
	EditText       mCodeEditText;
	Button         mVerifyBtn;
	Button         mResendBtn;
	TextView       mTimerView;
	int            mTick;
    CountDownTimer mTimer;

    long mLastClickTime = 0;

    void startCountDown(){
        mTick = TICK_COUNT;
        // The timer runs 151 s at one tick per second so that mTick, decremented on each tick, can
        // reach zero before it ends; mTick 75 shows as 1 minute 15 seconds.
        mTimer = new CountDownTimer(1000 * (mTick+1), 1000) {
            public void onTick(long tick){
                mTick--;
                mTimerView.setText(Util.format(getString(R.string.timer_view_sec), mTick / 60, mTick % 60));

                // At zero the message replaces the clock, resend is enabled and the timer is
                // cancelled by hand, which leaves onFinish nothing to do.
                if (mTick == 0) {
                    mTimerView.setText(R.string.timer_view_msg);
                    mResendBtn.setEnabled(true);
                    mTimer.cancel();
                }
            }
            @Override
            public void onFinish(){
            }
        };
        mTimer.start();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mActivity = (ProvisionActivity)getActivity();
        View view = inflater.inflate(R.layout.fragment_verify_mdn, container,	false);

        setActionBarTitle(R.string.title_verify_mdn);
        mActivity.showActionBar(true);

        Bundle bundle = this.getArguments();
        mSmsId = bundle.getString("smsId");
        mMsIsdn = bundle.getString("msIsdn");
        mCountry = mActivity.getCountryCode().callingCode;

        TextView text = (TextView)view.findViewById(R.id.mdn_textview);
        String formatStr = "(+%s) %s";
        // As many leading characters as the calling code has are cut from msIsdn; with code "1"
        // and number "15551234" the text reads "(+1) 5551234".
        text.setText(Util.format(formatStr, mCountry, mMsIsdn.substring(mCountry.length())));

        mVerifyBtn = (Button)view.findViewById(R.id.mdn_verify_btn);
        mResendBtn = ((Button)view.findViewById(R.id.mdn_request_btn));
        mResendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend stays disabled until the countdown reaches zero again; the request gets
                // the number without its calling code, and the same timer object is restarted
                // after mTick is reset.
                mResendBtn.setEnabled(false);
                mActivity.requestMDNToken(mSmsId, mMsIsdn.substring(mCountry.length()), true, false);
                mCodeEditText.setText(null);
                mTick = TICK_COUNT;
                mTimer.start();
            }
        });

        mTimerView = ((TextView)view.findViewById(R.id.mdn_verify_retry_textview));
        startCountDown();

        mCodeEditText = ((EditText)view.findViewById(R.id.mdn_verify_edittext));
        mCodeEditText.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable aEditable) {
            }
            @Override
            public void beforeTextChanged(CharSequence aSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence aSequence, int start, int before, int count) {
                // Only exactly AUTH_CODE_LENGTH characters enable verify, so three or five
                // characters disable it.
                mVerifyBtn.setEnabled(aSequence.length() == AUTH_CODE_LENGTH);
            }
        });

        view.findViewById(R.id.mdn_verify_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentClickTime = System.currentTimeMillis();
                long elapsedTime = currentClickTime - mLastClickTime;
                // Clicks within one second of the last accepted one are dropped, and since
                // mLastClickTime starts at 0 the first click always passes; verification gets the
                // full number, calling code included.
                if (elapsedTime > 1000){
                    mLastClickTime = currentClickTime;
                    mActivity.verifyMDNToken(mSmsId, mMsIsdn, mCodeEditText.getText().toString());
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Stops ticks that would otherwise keep updating this fragment's views after it is
        // destroyed.
        mTimer.cancel();
        super.onDestroy();
    }
}
