/*
 * Settings list whose row position picks the action in selectItem, so the constants must follow
 * the order of R.array.setting_menu_array. Each tap reads the account user from the loader, then
 * opens a settings screen, shows a dialog that writes to the data manager or default preferences,
 * or starts the ringtone picker whose result onActivityResult stores. Notification switches and
 * the ringtone live in default SharedPreferences under keys taken from string resources.
 */
package com.talsavo.talsavo.fragments.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.GoPasscodeActivity;
import com.talsavo.talsavo.activities.settings.AboutActivity;
import com.talsavo.talsavo.activities.settings.ChargeActivity;
import com.talsavo.talsavo.activities.settings.DownloadsActivity;
import com.talsavo.talsavo.activities.settings.EmailActivity;
import com.talsavo.talsavo.activities.settings.MultiLoginActivity;
import com.talsavo.talsavo.activities.settings.ProfileActivity;
import com.talsavo.talsavo.activities.settings.TutorialActivity;
import com.talsavo.talsavo.activities.settings.VideoLanguagesActivity;
import com.talsavo.talsavo.fragments.BaseFragment;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.models.AccountUser;
import com.talsavo.talsavo.models.Device;

import java.util.List;

/**
 * The settings list in MainActivity's content frame: the way to every settings screen and
 * option. Rows follow R.array.setting_menu_array.
 */
public class SettingFragment extends BaseFragment {
    /**
     * Positions in the menu array; inserting a row there shifts every case that follows it.
     */
    static final int SETTING_PROFILE = 0;
    static final int SETTING_EMAIL = 1;
    static final int SETTING_DEVICES = 2;
    static final int SETTING_DOWNLOADS = 3;
    static final int SETTING_VIDEO_LANGUAGES = 4;
    static final int SETTING_PASSCODE = 5;
    static final int SETTING_SEND_OPTION = 6;
    static final int SETTING_NOTIFICATIONS = 7;
    static final int SETTING_RINGTONE = 8;
    static final int SETTING_TUTORIAL = 9;
    static final int SETTING_CHARGE = 10;
    static final int SETTING_ABOUT = 11;

    /**
     * Request code for the ringtone picker, the only result onActivityResult acts on.
     */
    static final int REQUEST_RINGTONE = 2400;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_setting, container, false);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.setting_menu_array)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return listView;
    }

    void selectItem(int position) {
        // Read on each tap, so the email and multiLogin extras reflect the loader's state at that
        // moment.
        final AccountUser user = getDataManager().getAccountUserLoader().getAccountUserClone();
        switch (position) {
            case SETTING_PROFILE:
                startActivity(new Intent(getActivity(), ProfileActivity.class));
                break;
            case SETTING_EMAIL:
                Intent email = new Intent(getActivity(), EmailActivity.class);
                email.putExtra("Email", user.email);
                email.putExtra("verified", user.verified);
                startActivity(email);
                break;
            case SETTING_DEVICES:
                // The device list is fetched first; the screen opens only once it loads and only
                // if the fragment is still attached, so leaving settings before the answer opens
                // nothing.
                getDataManager().getDeviceListLoader().getDeviceList(user.id, new DataLoader.Listener<Device>() {
                    @Override
                    public void onDataLoaded(Device data) {
                    }

                    @Override
                    public void onListDataLoaded(List<Device> devices) {
                        if (isAdded()) {
                            Intent intent = new Intent(getActivity(), MultiLoginActivity.class);
                            intent.putExtra("multiLogin", user.multiLogin);
                            startActivity(intent);
                        }
                    }
                });
                break;
            case SETTING_DOWNLOADS:
                startActivity(new Intent(getActivity(), DownloadsActivity.class));
                break;
            case SETTING_VIDEO_LANGUAGES:
                startActivity(new Intent(getActivity(), VideoLanguagesActivity.class));
                break;
            case SETTING_PASSCODE:
                // With a passcode set, a dialog offers change or clear; without one the passcode
                // screen opens straight away.
                if (getDataManager().needPasscode()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.title_passcode_set)
                            .setPositiveButton(R.string.change_passcode, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startPasscodeSetting();
                                }
                            })
                            .setNegativeButton(R.string.clear_passcode, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getDataManager().getAccountUserLoader().setPasscode(null);
                                    getDataManager().setNeedPasscode();
                                }
                            })
                            .show();
                } else {
                    startPasscodeSetting();
                }
                break;
            case SETTING_SEND_OPTION:
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_send_option)
                        .setSingleChoiceItems(R.array.send_option_array, getDataManager().getSendOption(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getDataManager().setSendOption(getActivity(), which);
                                        dialog.dismiss();
                                    }
                                })
                        .show();
                break;
            case SETTING_NOTIFICATIONS:
                showNotificationDialog();
                break;
            case SETTING_RINGTONE:
                Intent ringtone = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                // Started from the fragment so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(ringtone, REQUEST_RINGTONE);
                break;
            case SETTING_TUTORIAL:
                startActivity(new Intent(getActivity(), TutorialActivity.class));
                break;
            case SETTING_CHARGE:
                // Request codes 1900 and 1000 are not acted on in this fragment's
                // onActivityResult.
                startActivityForResult(new Intent(getActivity(), ChargeActivity.class), 1900);
                break;
            case SETTING_ABOUT:
                startActivityForResult(new Intent(getActivity(), AboutActivity.class), 1000);
                break;
        }
    }

    private void startPasscodeSetting() {
        Intent intent = new Intent(getActivity(), GoPasscodeActivity.class);
        intent.putExtras(GoPasscodeActivity.createBundle(false));
        startActivity(intent);
    }

    /**
     * The switches GcmIntentService reads: notifications, preview and vibration.
     */
    private void showNotificationDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String[] keys = {getString(R.string.key_notifications), getString(R.string.notifications_preview),
                getString(R.string.notifications_vibrate)};
        boolean[] checked = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // A switch never stored reads as on.
            checked[i] = prefs.getBoolean(keys[i], true);
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_notifications)
                .setMultiChoiceItems(R.array.notification_option_array, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Each toggle is saved at once with apply, so OK only closes the
                                // dialog; keys[which] relies on notification_option_array listing
                                // the options in the same order as keys.
                                prefs.edit().putBoolean(keys[which], isChecked).apply();
                            }
                        })
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result leaves the stored ringtone; a null picked URI, which the
        // picker returns for silent, is stored as an empty string.
        if (requestCode == REQUEST_RINGTONE && resultCode == android.app.Activity.RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putString(getString(R.string.notifications_ringtone), uri != null ? uri.toString() : "")
                    .apply();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
