/*
 * Shows whether the account allows login from several devices and lists the account's other
 * devices so one can be removed. onCreate fetches the current device and the device list and moves
 * the current device out of that list into the header. DeviceListAdapter is backed directly by the
 * same mDevices list, so any later change to mDevices followed by notifyDataSetChanged appears on
 * screen. Toggling the checkbox goes through changeMultiLogin, which sends a masked account
 * update. A row's delete button confirms, shows a progress dialog and hands it to removeDevice.
 */
package com.talsavo.talsavo.activities.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.loaders.AccountUserDataLoader;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.loaders.LoaderError;
import com.talsavo.talsavo.models.AccountUser;
import com.talsavo.talsavo.models.Device;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.JsonStatus;

import java.text.DateFormat;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiLoginActivity extends BaseActivity {
    CheckedTextView emailView;

    CheckedTextView multiLoginView;
    /**
     * After onCreate removes the current device, this holds only the other devices. It is shared
     * by reference with the adapter.
     */
    List<Device> mDevices;
    Device mCurrentDevice;
    DeviceListAdapter mDataAdapter;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_multi_device);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCurrentDevice = getDataManager().getDeviceLoader().getDevice();

        mDevices = getDataManager().getDeviceListLoader().getDeviceList();
        for (int i = 0; i < mDevices.size(); i++) {
            Device device = mDevices.get(i);
            // Ids are compared by value. The matching list entry fills in types and created where
            // the current device lacks them, which the header date below relies on. The entry is
            // then removed so it is not listed with the others, and breaking right after the
            // removal keeps the index loop valid.
            if (device.id == mCurrentDevice.id) {
                if (mCurrentDevice.types == null) {
                    mCurrentDevice.types = device.types;
                }
                if (mCurrentDevice.created == null) {
                    mCurrentDevice.created = device.created;
                }
                mDevices.remove(i);
                break;
            }
        }

        CheckBox checkBox = (CheckBox) findViewById(R.id.use_multi_login);
        final boolean multiLogin = getIntent().getBooleanExtra("multiLogin", true);
        checkBox.setChecked(multiLogin);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                // Turning the option on applies at once. Turning it off asks first, because on
                // success the other devices are cleared from the list.
                if (isChecked) {
                    changeMultiLogin(isChecked);
                } else {
                    new AlertDialog.Builder(MultiLoginActivity.this)
                            .setMessage(R.string.multi_device_turn_off_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    changeMultiLogin(isChecked);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Re-checking the box fires this listener again with true, so
                                    // changeMultiLogin(true) runs as well.
                                    buttonView.setChecked(true);
                                }
                            })

                            .create()
                            .show();
                }
            }
        });
        TextView deviceTitle = (TextView) findViewById(R.id.my_device_info_name);
        String message = Util.format("%s %s", getResources().getString(R.string.first_login),
                DateFormat.getDateTimeInstance().format(mCurrentDevice.created));
        deviceTitle.setText(message);

        mListView = (ListView) findViewById(R.id.edit_multi_device_listview);
        mListView.setItemsCanFocus(false);
        mDataAdapter = new DeviceListAdapter(getBaseContext(), R.layout.list_multi_device);
        mListView.setAdapter(mDataAdapter);
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with no data, whether or not anything changed.
        setResult(RESULT_OK, null);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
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
     * Sends only the MULTI_LOGIN field for this account id. On success, turning it off clears
     * every other device from the list, since the adapter shares mDevices. On failure the checkbox
     * keeps the state the user set.
     */
    void changeMultiLogin(final boolean multiLogin) {
        final ProgressDialog dlg = new ProgressDialog(this);
        dlg.setMessage(getText(R.string.wait_msg));
        dlg.setIndeterminate(true);
        dlg.setCancelable(false);
        dlg.show();
        AccountUserDataLoader loader = getDataManager().getAccountUserLoader();
        AccountUser accountUser = new AccountUser();
        accountUser.id = loader.getAccountId();
        accountUser.multiLogin = multiLogin;
        loader.put(accountUser, EnumSet.of(AccountUser.Mask.MULTI_LOGIN), new DataLoader.Listener<AccountUser>() {
            @Override
            public void onDataLoaded(AccountUser data) {
                if (!multiLogin) {
                    mDevices.clear();
                    mDataAdapter.notifyDataSetChanged();
                }
                dlg.dismiss();
                // The activity stays open; only the result is set for when it later finishes.
                setResult(RESULT_OK, null);
            }

            @Override
            public void onListDataLoaded(List<AccountUser> data) {
            }
        }, new DataLoader.ErrorListener() {
            @Override
            public void onDataFailed(LoaderError error) {
                dlg.dismiss();
                Util.showAlert(MultiLoginActivity.this, error.getMessage());
            }
        });
    }

    /**
     * Sends a delete request with the password and session key stored in the private UserInfo
     * preferences and the id of the device at position in mDevices. If either preference is
     * absent, null is sent for it. The caller owns the progress dialog, and it is dismissed here
     * on success, on a parse error or on a failed request.
     */
    void removeDevice(final ProgressDialog dlg, final int position) {
        SharedPreferences userInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        if (userInfo != null) {
            Device device = mDevices.get(position);
            Map<String, String> params = new HashMap<String, String>();
            params.put("password", userInfo.getString("password", null));
            params.put("sessionKey", userInfo.getString("sessionKey", null));
            params.put("deviceId", Long.toString(device.id));
            getDataManager().getSimpleDataLoader().delete("https://accounts-api.example/api/v1/accounts", params, new DataLoader.Listener<JsonStatus>() {
                @Override
                public void onDataLoaded(JsonStatus data) {
                    try {
                        // The three fields are parsed before the dialog is dismissed and the row
                        // removed. A response missing any of them therefore leaves the device
                        // listed and only closes the dialog.
                        JSONObject obj = new JSONObject(data.jsonString);
                        long userId = Long.valueOf(obj.getString("userId"));
                        long deviceId = Long.valueOf(obj.getString("deviceId"));
                        long removedDeviceId = Long.valueOf(obj.getString("removedDeviceId"));
                        dlg.dismiss();
                        // position is the index captured when the row was drawn. Removing it from
                        // mDevices and notifying updates the shared list.
                        mDevices.remove(position);
                        mDataAdapter.notifyDataSetChanged();
                        Toast.makeText(MultiLoginActivity.this, R.string.delete_device_complete, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dlg.dismiss();
                    }
                }

                @Override
                public void onListDataLoaded(List<JsonStatus> data) {
                }
            }, new DataLoader.ErrorListener() {
                @Override
                public void onDataFailed(LoaderError error) {
                    Util.showAlert(MultiLoginActivity.this, R.string.delete_device_error);
                    dlg.dismiss();
                }
            });
        }
    }

    /**
     * Wraps mDevices itself, so getCount follows its size and getView reads from it by index.
     */
    private class DeviceListAdapter extends ArrayAdapter<Device> {
        public DeviceListAdapter(Context context, int resource) {
            super(context, resource, mDevices);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View currentView = convertView;
            Device device = mDevices.get(position);
            // A row is inflated only when none is recycled. The fields and the button listener are
            // set on each call, so reused rows show the current device.
            if (currentView == null) {
                currentView = getLayoutInflater().inflate(R.layout.list_multi_device, parent, false);
                currentView.setTag(device);
            }
            TextView platformView = (TextView) currentView.findViewById(R.id.multi_device_os);
            if (device.types.equals("I")) {
                platformView.setText(R.string.ios_device);
            } else if (device.types.equals("A")) {
                platformView.setText(R.string.android_device);
            } else {
                String text = Util.format("[%s]", device.types);
                platformView.setText(text);
            }
            TextView dateView = (TextView) currentView.findViewById(R.id.multi_device_install_time);
            dateView.setText(DateFormat.getDateTimeInstance().format(device.created));
            Button deleteButton = (Button) currentView.findViewById(R.id.multi_device_delete_button);
            // The listener is replaced on each bind so that it captures this call's position.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final BaseActivity activity = MultiLoginActivity.this;
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.multi_device_delete_confirm)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is created here and passed to removeDevice, which
                                    // dismisses it when the request completes.
                                    final ProgressDialog dlg = new ProgressDialog(activity);
                                    dlg.setMessage(getText(R.string.wait_msg));
                                    dlg.setIndeterminate(true);
                                    dlg.setCancelable(false);
                                    dlg.show();
                                    removeDevice(dlg, position);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .create()
                            .show();
                }
            });
            return currentView;
        }
    }
}
