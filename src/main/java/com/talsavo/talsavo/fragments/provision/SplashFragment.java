/*
 * Splash screen for provisioning that waits on the device loader, then opens the main screen or,
 * after a non-local load failure, asks the user to reinstall. The loader's success and local-error
 * callbacks, and a one-second delayed check used when the loader reports it has already finished,
 * all lead to startMainActivity. The mNeed2Start flag lets only one of those calls act. If the
 * data manager is not yet initialized, a wait dialog is shown and a timer polls until
 * initialization or loss of network, and onDestroy stops that timer and dismisses the dialog.
 */
package com.talsavo.talsavo.fragments.provision;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsavo.talsavo.DataManager;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.MainActivity;
import com.talsavo.talsavo.activities.provision.ProvisionActivity;
import com.talsavo.talsavo.fragments.BaseFragment;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.loaders.DeviceDataLoader;
import com.talsavo.talsavo.loaders.LoaderError;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.JsonStatus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashFragment extends BaseFragment {
    ProvisionActivity mActivity;
    DataManager mDataManager;
    /**
     * Cleared by the first start attempt or by a non-local load error, after which every later
     * start call does nothing.
     */
    boolean mNeed2Start = true;

    /**
     * Both values are milliseconds: the splash delay before the delayed check, and the first delay
     * and period of the initialization poll.
     */
    static int    SPLASH_TIME_OUT = 1000;
    static int    REFRESH_TIME_OUT = 2500;
    Dialog        mWaitDlg = null;
    Timer         mTimer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (ProvisionActivity)getActivity();
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        mDataManager = getDataManager();

        final DeviceDataLoader loader = mDataManager.getDeviceLoader();

        // hasDone registers both listeners and returns whether loading has already finished; the
        // result is kept final so the delayed runnable below can read it.
        final boolean hasDone = loader.hasDone(new DataLoader.Listener<JsonStatus>() {
            @Override
            public void onDataLoaded(JsonStatus aActiveStatus) {
                startMainActivity();
            }
            @Override
            public void onListDataLoaded(List<JsonStatus> aEntities) {
            }
        }, new DataLoader.ErrorListener() {
            @Override
            public void onDataFailed(LoaderError aErrorData) {
                // A local error still moves on to the main screen; any other error clears
                // mNeed2Start first, so neither the pending runnable nor a later callback can open
                // the main screen behind the reinstall dialog.
                if (aErrorData.isLocalError()) {
                    startMainActivity();
                } else {
                    mNeed2Start = false;
                    term(loader);
                }
            }
        });

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Acts only when hasDone returned true; otherwise the listeners above decide when
                // to start.
                if(hasDone){
                    startMainActivity();
                }
            }
        }, SPLASH_TIME_OUT);

        return view;
    }

    /**
     * This no-argument overload builds the MainActivity intent, and the call inside resolves to
     * Fragment.startActivity(Intent); finishing the host keeps the splash off the back stack.
     */
    void startActivity(){
        Intent intent = new Intent(mActivity.getApplicationContext(), MainActivity.class);
        startActivity(intent);
        mActivity.finish();
    }

    /**
     * Called from the loader listeners, the delayed runnable and the poll. mNeed2Start makes only
     * the first call act, and only while the fragment is still added.
     */
    void startMainActivity(){
        if(mNeed2Start && isAdded()){
            mNeed2Start = false;

            if(mDataManager.initialized()){
                startActivity();
            }else{
                mWaitDlg = Util.showWaitDialog(mActivity);
                // Poll until the data is initialized or the network is gone
                mTimer = new Timer();
                // With delay and period both 2500 ms, the first check runs 2.5 s after the dialog
                // appears and then every 2.5 s on the Timer's thread; initialization finishing at
                // 4 s is noticed at the 5 s check.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(mDataManager.initialized() || !Util.isNetworkOnline(mActivity)){
                            // Cancelled before starting so the task cannot fire a second time.
                            mTimer.cancel();
                            startActivity();
                        }
                    }
                }, REFRESH_TIME_OUT, REFRESH_TIME_OUT);
            }

        }
    }

    void term(DeviceDataLoader loader){
        // Stored user info is cleared before the dialog appears, whichever way the user then
        // closes it.
        loader.clearUserInfo(mActivity);

        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setMessage(R.string.please_reinstall)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        mActivity.finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // OK only finishes the activity, while cancelling the dialog also ends the
                    // whole process.
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        mActivity.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).create();
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Stops a pending poll so it cannot start MainActivity after the fragment is gone.
        if(null != mTimer){
            mTimer.cancel();
        }
        if(null != mWaitDlg){
            mWaitDlg.dismiss();
        }
        super.onDestroy();
    }
}
