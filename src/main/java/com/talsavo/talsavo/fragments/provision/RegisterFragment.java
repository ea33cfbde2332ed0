/*
 * Collects a country calling code and a phone number, then asks the host activity to request a
 * verification token for that number. A text watcher keeps the shown country in step with the
 * typed code. A country can also be picked on another screen; opening that screen first clears the
 * activity's country. When this screen resumes, it takes any country the activity holds, displays
 * it and clears it, so each handed-over country is used once. When permission allows, the device's
 * own number is prefilled with its calling code removed.
 */
package com.talsavo.talsavo.fragments.provision;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.provision.ProvisionActivity;
import com.talsavo.talsavo.fragments.BaseFragment;
import com.talsavo.talsavo.models.CountryCode;

/**
 * A Register screen that offers register via phone number.
 */

public class RegisterFragment extends BaseFragment {

    ProvisionActivity mActivity;

    // UI references.
    EditText mCountryEdit;
    /**
     * Shows the resolved country's name, or a prompt or error text; tapping it opens the country
     * picker.
     */
    CheckedTextView mCountryView;
    EditText mMDNView;
    /**
     * Time of the last accepted Next tap; taps within 1000 ms of it are dropped.
     */
    long mLastClickTime = 0;
    /**
     * Country resolved from the typed code or from a picked country; null after a lookup finds
     * nothing, which blocks Next.
     */
    CountryCode mCountryCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (ProvisionActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment_register, container, false);

        setActionBarTitle(R.string.title_verify_phone_number);

        mActivity.showActionBar(true);

        mMDNView = (EditText) v.findViewById(R.id.mdn_edittext);
        mCountryView = (CheckedTextView) v.findViewById(R.id.mdn_country_textview);
        mCountryEdit = (EditText) v.findViewById(R.id.cc_edittext);
        mCountryEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String cc = mCountryEdit.getText().toString();
                // An empty field only resets the label and leaves mCountryCode as it was; Next is
                // still blocked by its empty-code check.
                if (cc.isEmpty()) {
                    mCountryView.setText(R.string.select_country);
                } else {
                    // A code that the chosen country already has keeps that country.
                    if (mCountryCode == null || !cc.equals(mCountryCode.callingCode.split(" ")[0]))
                        mCountryCode = cc.equals("1") ? mActivity.getCountryCode2("US") : mActivity.getCountryCode(cc);
                    if (mCountryCode != null) {
                        mCountryView.setText(mCountryCode.displayName);
                    } else {
                        mCountryView.setText(R.string.invalid_country_code);
                    }
                }
            }
            public void afterTextChanged(Editable s) {}
        });

        TelephonyManager teleManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (teleManager != null) {
            String mdn = null;
            int permission = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_PHONE_STATE);
            // The device number is read only when READ_PHONE_STATE is granted; otherwise the field
            // stays empty.
            if (permission == PackageManager.PERMISSION_GRANTED) {
                mdn = teleManager.getLine1Number();
            }
            if((mdn != null) && !mdn.isEmpty()) {
                // Removes the "+<calling code>" prefix so the field holds only the local number.
                // For example, "+15551234567" with code "1" becomes "5551234567". Back from the
                // picker the activity holds no country, and the one chosen here is used.
                CountryCode country = mActivity.getCountryCode() != null ? mActivity.getCountryCode() : mCountryCode;
                String cc = country != null ? "+" + country.callingCode : null;
                if (cc != null && mdn.startsWith(cc)) {
                    mdn = mdn.replace(cc, "");
                }
                mMDNView.setText(mdn);
            }
        }

        mCountryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing first means onResume picks up a country only if the picker sets one;
                // going back without choosing keeps the current selection.
                mActivity.setCountryCode(null);
                mActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.provision_container, new CountryFragment())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .addToBackStack(null)
                        .commit();
            }
        });

        v.findViewById(R.id.mdn_next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cc = mCountryEdit.getText().toString();
                String mdn = mMDNView.getText().toString();
                long ct = System.currentTimeMillis();
                // Next needs a resolved country, a non-empty number and code, and 1000 ms since
                // the last accepted tap; otherwise the tap does nothing.
                if ((mCountryCode != null) && !mdn.isEmpty() && !cc.isEmpty() && ct - mLastClickTime > 1000) {
                    mLastClickTime = ct;
                    // The country stored here is taken and cleared again by onResume if this
                    // fragment resumes afterwards.
                    mActivity.setCountryCode(mCountryCode);
                    mActivity.requestMDNToken(null, mdn, true, true);
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        // onResume runs after onCreateView, so the number prefill there has already used the same
        // country.
        CountryCode code = mActivity.getCountryCode();
        if (code != null) {
            mCountryCode = code;
            displayCountryCode();
            // Cleared so the same country is not applied again on the next resume.
            mActivity.setCountryCode(null);
        }
        super.onResume();
    }

    void displayCountryCode() {
        // callingCode holds one part, or two parts separated by a space. The first part goes into
        // the code field, and a second part is put in front of the phone number: code "A B" with
        // number "N" gives code "A" and number "BN".
        String[] cc = mCountryCode.callingCode.split(" ");
        // This setText fires the TextWatcher, which keeps mCountryCode, since its code is cc[0].
        mCountryEdit.setText(cc[0]);
        if (cc.length == 2) {
            String mdn = mMDNView.getText().toString();
            String full = cc[1] + mdn;
            mMDNView.setText(full);
        }
        mCountryView.setText(mCountryCode.displayName);
    }
}
