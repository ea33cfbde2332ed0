/*
 * Shows the first provisioning screen: it asks for any runtime permissions not yet granted, opens
 * the terms and privacy pages, and leads to either the phone-number registration screen or the
 * sign-in screen in the activity's provision container. All four buttons share one click timestamp
 * and an online check, so a tap is ignored within a second of the last accepted tap or while
 * offline. If the data manager is not ready when the view is built, a wait dialog is shown and a
 * timer polls until the manager is ready or the network stays down. onDestroy cancels the timer
 * and dismisses both dialogs.
 */
package com.talsavo.talsavo.fragments.provision;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsavo.talsavo.DataManager;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.provision.ProvisionActivity;
import com.talsavo.talsavo.fragments.BaseFragment;
import com.talsavo.talsavo.models.CountryCode;
import com.talsavo.libs.Util;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class IntroFragment extends BaseFragment {

    ProvisionActivity mActivity;
    /**
     * Time of the last accepted click on any of the four buttons; because it is shared, a tap on
     * one button within 1000 ms of an accepted tap on another is also dropped.
     */
    long mLastClickTime = 0;
    /**
     * Sign-in confirmation dialog, kept so onDestroy can dismiss it if it is still showing.
     */
    AlertDialog mDialog;
    /**
     * Wait dialog shown while the data manager initializes; stays null when no wait was needed.
     */
    Dialog mWaitDlg = null;
    DataManager mDataManager;
    Timer mTimer;
    /**
     * Used as both the first delay and the period of the polling timer, in milliseconds.
     */
    static int REFRESH_TIME_OUT = 500;
    /**
     * Counts the timer runs that found the data manager not ready; runs that find it ready do not
     * increment it.
     */
    int mTick = 0;

    /**
     * Returns whether the network is up and shows the offline alert when it is not, so callers
     * only need to test the result.
     */
    boolean checkOnLine() {
        boolean ret = Util.isNetworkOnline(mActivity);
        if (!ret) {
            Util.showOfflineAlert(mActivity);
        }

        return ret;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (ProvisionActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment_splash4register, container, false);

        // Collects only the permissions not yet granted, so if all are granted no request is made.
        ArrayList<String> missingPermissions = new ArrayList<>();
        int permission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        permission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        permission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        permission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_CONTACTS);
        }
        permission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }
        if (missingPermissions.size() != 0) {
            String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
            // The activity is passed as the requester, so the grant or denial goes to the
            // activity's permission callback, not to this fragment.
            ActivityCompat.requestPermissions(mActivity, permissions, 1122);
        }

        v.findViewById(R.id.term_condition_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long ct = System.currentTimeMillis();
                // The timestamp changes only when the click is accepted; an offline tap shows the
                // alert and keeps the previous time.
                if (ct - mLastClickTime > 1000 && checkOnLine()) {
                    mLastClickTime = ct;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The page address carries the current app language as the lang query
                    // parameter and opens in whatever app handles ACTION_VIEW.
                    intent.setData(Uri.parse(Util.format("%s?lang=%s", "https://provision.example/api/v1/app/tnc", Util.getLanguage())));
                    startActivity(intent);
                }
            }
        });
        v.findViewById(R.id.privacy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long ct = System.currentTimeMillis();
                if (ct - mLastClickTime > 1000 && checkOnLine()) {
                    mLastClickTime = ct;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(Util.format("%s?lang=%s", "https://provision.example/api/v1/app/privacy", Util.getLanguage())));
                    startActivity(intent);
                }
            }
        });
        v.findViewById(R.id.agree_continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long ct = System.currentTimeMillis();
                if (ct - mLastClickTime > 1000 && checkOnLine()) {
                    mLastClickTime = ct;
                    changeRegisterFragment();
                }
            }
        });
        v.findViewById(R.id.log_in_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long ct = System.currentTimeMillis();
                if (ct - mLastClickTime > 1000 && checkOnLine()) {
                    mLastClickTime = ct;
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(R.string.do_you_want_signin)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The back stack entry lets Back return from the sign-in
                                    // screen to this one.
                                    mActivity.getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.provision_container, new LoginFragment())
                                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                            .addToBackStack(null)
                                            .commit();
                                }
                            }).setNegativeButton(android.R.string.no, null);
                    mDialog = builder.create();
                    mDialog.setIcon(R.drawable.ic_launcher);
                    mDialog.show();
                }
            }
        });

        mDataManager = getDataManager();
        // Polling starts only when the data manager is not ready at the moment the view is built.
        if (!mDataManager.initialized()) {
            mWaitDlg = Util.showWaitDialog(mActivity);
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread every 500 ms, starting after a first 500 ms
                    // delay.
                    if (mDataManager.initialized()) {
                        mTimer.cancel();
                        mWaitDlg.dismiss();
                    } else if(++mTick > 20 && !Util.isNetworkOnline(mActivity)){
                        mTimer.cancel();
                        mWaitDlg.dismiss();
                    }
                }
            }, REFRESH_TIME_OUT, REFRESH_TIME_OUT);
        }

        return v;
    }

    /**
     * Hides the action bar each time this screen resumes; the sign-in and register screens turn it
     * back on when they build their views.
     */
    public void onResume() {
        mActivity.showActionBar(false);
        super.onResume();
    }

    /**
     * Cancels the timer and closes the dialogs so none outlives the fragment.
     */
    public void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (mWaitDlg != null) {
            mWaitDlg.dismiss();
        }
        super.onDestroy();
    }

    private void changeRegisterFragment() {
        TelephonyManager teleManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);

        if (teleManager != null) {
            // Takes the country of the mobile network and falls back to the device locale's
            // country when the network reports none.
            String cc = teleManager.getNetworkCountryIso();
            if ((cc == null) || cc.isEmpty()) {
                cc = getResources().getConfiguration().locale.getCountry();
            }
            // Upper-casing with Locale.US keeps the letters unchanged under locales that have
            // special case rules. The country is handed to the activity, and
            // RegisterFragment.onResume reads it and clears it.
            CountryCode newCode = mActivity.getCountryCode2(cc.toUpperCase(Locale.US));
            mActivity.setCountryCode(newCode);
        }

        // The register screen opens even when the telephony service is missing; in that case no
        // country is preset.
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.provision_container, new RegisterFragment())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();

    }

}
