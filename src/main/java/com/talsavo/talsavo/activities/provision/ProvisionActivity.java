/*
 * Drives first-run setup and the reinstall handover. On first creation it reads saved credentials
 * from the "UserInfo" preferences to choose between the intro flow and the splash screen, removes
 * stale downloaded DRM video files and obtains a GCM push token in the background. Its fragments
 * call back into it for country, profession and specialty lists and choices, and to run the
 * network steps: requestMDNToken sends the phone number, verifyMDNToken checks the typed code and
 * opens AboutYouFragment, and createUserAccount or attemptLogin creates or logs into the account.
 * Successful account responses are written to the local device and account stores, the private
 * video list is fetched, and then MainActivity starts. Each network step shows a blocking progress
 * dialog kept in a shared field and dismissed from the loader callbacks.
 */
package com.talsavo.talsavo.activities.provision;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talsavo.talsavo.CustomUtil;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.activities.MainActivity;
import com.talsavo.talsavo.fragments.provision.AboutYouFragment;
import com.talsavo.talsavo.fragments.provision.IntroFragment;
import com.talsavo.talsavo.fragments.provision.ProfessionFragment;
import com.talsavo.talsavo.fragments.provision.SpecialtyFragment;
import com.talsavo.talsavo.fragments.provision.SplashFragment;
import com.talsavo.talsavo.fragments.provision.VerifyMDNFragment;
import com.talsavo.talsavo.loaders.DataListener;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.loaders.LoaderError;
import com.talsavo.talsavo.models.AccountUser;
import com.talsavo.talsavo.models.CountryCode;
import com.talsavo.talsavo.models.Device;
import com.talsavo.talsavo.models.Profession;
import com.talsavo.talsavo.models.Specialty;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.JsonStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProvisionActivity extends BaseActivity
		implements ProfessionFragment.OnProfessionSelectedListener,
			SpecialtyFragment.OnSpecialtySelectedListener {

	static final String TAG = "ProvisionApp";

	/**
	 * Zero means no saved identity; onCreate reads the other saved credentials only when both ids
	 * are non-zero.
	 */
	long mUserId = 0;
	long mDeviceId = 0;
	String mMsIsdn = null;
	String mNickName = null;
	String mEmailId = null;
	String mPassword = null;
	String mSessionKey = null;
	/**
	 * Compared with System.currentTimeMillis() in saveRegistrationId, so it is read as epoch
	 * milliseconds; the default of 0, used when nothing is stored, counts as already expired.
	 */
	long mExpiredDate = 0;
	/**
	 * Cleared only when preferences hold both ids, msIsdn, nickName, password and session key. It
	 * picks IntroFragment or SplashFragment, and decides whether a new GCM token is kept in mRegId
	 * or posted to the server.
	 */
	boolean mNeed2Register = true;

	GoogleCloudMessaging mGcm;

	// 新規登録時登録済みプロバイダ選択
	ArrayList<CountryCode> mCountryList;
	/**
	 * Chosen provider country; requestMDNToken reads its callingCode and createUserAccount its
	 * code2, so it must be set through setCountryCode before either runs.
	 */
	CountryCode mCountryCode;

	// 新規ユーザ時職業選択
	ArrayList<Profession> mProfessionList;
	Profession mProfession;
	// 新規ユーザ時診療科選択
	ArrayList<Specialty> mSpecialtyList;
	Specialty mSpecialty;

	/**
	 * Label registered by the fragment that opened the profession picker;
	 * setCallerView(Profession) writes the chosen name into it.
	 */
	TextView mCallerView;
	/**
	 * Progress dialog of the current request; every request method replaces it, and each callback
	 * dismisses whatever dialog the field holds when the callback runs.
	 */
	AlertDialog mDialog;
    /**
     * Last number sent by requestMDNToken, kept so the re-register prompt can resend the same
     * number.
     */
    String mMDN;
	/**
	 * Whole seconds since boot of the previous back press on AboutYouFragment, used for the exit
	 * window in onBackPressed.
	 */
	int mLastBackPressedTime;

	/**
	 * Written by the registration thread and read on the UI thread, hence volatile; holds the
	 * stored token, an empty string when none is stored, or the fresh token for a new user.
	 */
	volatile String mRegId;
	/**
	 * Width in seconds of the double-press exit window checked in onBackPressed.
	 */
	static final int EXIT_ELAPSED_TIME = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_provision);

		showActionBar(false);

		// Only on first creation: after recreation the fragment manager restores the current
		// fragment itself, and adding one again here would put a second fragment in the container.
		if (savedInstanceState == null) {

			// re-install check
			SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
			// Credentials are read in layers: ids first, then phone and nickname, then password
			// and session key. A gap at any layer leaves mNeed2Register true; for example, saved
			// ids with no nickName still lead to IntroFragment.
			if (sp != null) {
				mUserId = sp.getLong("userID", 0);
				mDeviceId = sp.getLong("deviceId", 0);
				if (mUserId != 0 && mDeviceId != 0) {
					mMsIsdn = sp.getString("msIsdn", null);
					mNickName = sp.getString("nickName", null);
					if (mMsIsdn != null && mNickName != null) {
						mPassword = sp.getString("password", null);
						mSessionKey = sp.getString("sessionKey", null);
						mExpiredDate = sp.getLong("expiredDate", 0);
						if (mPassword != null && mSessionKey != null) {
							mNeed2Register = false;
						}
					}
				}
			}

			// Without Play Services no fragment is added; a recoverable error shows the fix-up
			// dialog, and an unsupported device finishes the activity.
			if (checkPlayServices()) {

				// File cleanup runs here, once per fresh start, before any screen is shown.
				checkDownloadFile();

				// get previous key
				Context context = getApplicationContext();
				mGcm = GoogleCloudMessaging.getInstance(this);
				mRegId = getRegistrationId(context);
				// An empty string means no stored token. Registration then runs on a background
				// thread and later fills mRegId or posts the token, while the first fragment is
				// already on screen.
				if (mRegId.isEmpty()) {
					registerId4GCM(context);
				}

				FragmentTransaction t = getSupportFragmentManager().beginTransaction();
				// The layered check above picks the first screen: new or incomplete users start at
				// IntroFragment, complete saved accounts at SplashFragment.
				t.add(R.id.provision_container, mNeed2Register ? new IntroFragment() : new SplashFragment()).commit();
			}
		}
	}

	// ▼ For Provider Selection 新規登録時登録済みプロバイダ選択
    void loadCountryList() {
		// Rebuilt from scratch on each call; if parsing throws, the list keeps whatever entries
		// were added before the error.
		mCountryList = new ArrayList<>();
		try {
			Resources res = getResources();
			XmlResourceParser parser = res.getXml(R.xml.countries);
			boolean loop = true;
			String code = null;
			String call = null;
			String name;
			while (loop) {
				// Each start tag resets code and callingCode from its attributes, which are null
				// when missing, and the next text node supplies the name. An entry is added only
				// when all three are present; otherwise the triple is logged.
				switch (parser.next()) {
					case XmlPullParser.START_TAG:
						code = parser.getAttributeValue(null, "code");
						call = parser.getAttributeValue(null, "callingCode");
						break;
					case XmlPullParser.TEXT:
						name = parser.getText();
						if (code != null && call != null && name != null) {
							CountryCode cc = new CountryCode(code, call, name);
                            mCountryList.add(cc);
						} else {
							Log.e("CountryCode", String.format("(%s-%s-%s)", code, call, name));
						}
						break;

					// The loop ends only at end of document, and the parser is closed only after a
					// complete pass.
					case XmlPullParser.END_DOCUMENT:
						loop = false;
						break;
				}
			}
			parser.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<CountryCode> getCountryList() {
		// Parsed lazily on first use; later calls return the same list object.
		if (mCountryList == null) {
			loadCountryList();
		}
		return mCountryList;
	}

	/**
	 * Linear search by calling code that returns the first match, or null when no country has that
	 * code.
	 */
	public CountryCode getCountryCode(String call) {
		if (mCountryList == null) {
			loadCountryList();
		}
		for (CountryCode cc : mCountryList) {
			if (cc.callingCode.equals(call)) {
				return cc;
			}
		}
		return null;
	}

    /**
     * Same lazy load and linear search as getCountryCode, but matched on the code2 field; returns
     * null when nothing matches.
     */
    public CountryCode getCountryCode2(String code2) {
        if (mCountryList == null) {
            loadCountryList();
        }
        for (CountryCode cc : mCountryList) {
            if (cc.code2.equals(code2)) {
                return cc;
            }
        }
        return null;
    }

	public CountryCode getCountryCode() {
		return mCountryCode;
	}

	public void setCountryCode(CountryCode code) {
		mCountryCode = code;
	}
	// ▲ For Provider Selection 新規登録時登録済みプロバイダ選択


    // ▼ For ProfesionType Selection 新規登録時職業種別選択
	public ArrayList<Profession> getProfessionList(boolean reload) {
		// Queries the loader on reload or when nothing is cached. An empty result keeps the
		// previous list, so before any successful load this returns null. The cast requires the
		// loader to return an ArrayList.
		if (reload || mProfessionList == null) {
			List<Profession> data = getDataManager().getProfessionLoader().getProfessions(null);
			if (!data.isEmpty()) {
				mProfessionList = (ArrayList<Profession>) data;
			}
		}
		return mProfessionList;
	}

	public void setCallerView(TextView v) {
		mCallerView = v;
	}
	/**
	 * Fills the label registered through setCallerView(TextView); does nothing when either the
	 * label or the profession is null.
	 */
	public void setCallerView(Profession profession) {
		if (mCallerView != null && profession != null) {
			mCallerView.setText(profession.name);
		}
	}

	public Profession getProfession() {
		return mProfession;
	}
	public void setProfession(Profession profession) {
		mProfession = profession;
	}

	@Override
	public void professionSelected(Profession profession) {
		setProfession(profession);
		// Popping the back stack closes the picker and returns to the fragment that opened it,
		// which then reads the choice through getProfession.
		getSupportFragmentManager().popBackStack();
	}
    // ▲ For ProfesionType Selection 新規登録時職業種別選択


	// ▼ For SpecialtyType Selection 新規登録時診療科選択
	public ArrayList<Specialty> getSpecialtyList(boolean reload) {
		// Same caching rule as getProfessionList: reload or an empty cache triggers a query, an
		// empty result keeps the old list, and the cast requires an ArrayList.
		if (reload || mSpecialtyList == null) {
			List<Specialty> data = getDataManager().getSpecialtyLoader().getSpecialties(null);
			if (!data.isEmpty()) {
				mSpecialtyList = (ArrayList<Specialty>) data;
			}
		}
		return mSpecialtyList;
	}

	public Specialty getSpecialty() {
		return mSpecialty;
	}
	public void setSpecialty(Specialty specialty) {
		mSpecialty = specialty;
	}

	@Override
	public void specialtySelected(Specialty specialty) {
		setSpecialty(specialty);
		// Closes the specialty picker and returns to the fragment that pushed it; that fragment
		// reads the choice back through getSpecialty.
		getSupportFragmentManager().popBackStack();
	}
	// ▲ For SpecialtyType Selection 新規登録時診療科選択


	@Override
	protected void onResume() {
		super.onResume();
		// Rechecks on every resume, so a user coming back from the Play Services fix-up dialog is
		// checked again; the result is not used here.
		checkPlayServices();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so no menu items are added.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private boolean checkPlayServices() {
		// SUCCESS returns true; any other status returns false, whether the recovery dialog was
		// shown or the activity was finished.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("ProvisionApp", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	private String getRegistrationId(Context context) {
		SharedPreferences sp = getGCMPreferences(context);
		// Reads the same "UserInfo" preference file as onCreate; the empty default means no token
		// has been stored.
		String registrationId = sp.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("ProvisionApp", "Registration ID not found.");
			return registrationId;
		}
		int registeredVersion = sp.getInt(PROPERTY_APP_VERSION, 0);
		int currentVersion = getAppVersion(context);
		// A version change only rewrites the stored version, and the old token is still returned.
		// For example, stored version 5 and current version 6 writes 6, logs "5 -> 6" and returns
		// the stored token unchanged.
		if (registeredVersion == currentVersion) {
            Log.v("ProvisionApp", Util.format("App version (%d), pushToken found.", currentVersion));
		}
		else {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putInt(PROPERTY_APP_VERSION, currentVersion);
				editor.commit();
			}
            Log.i("ProvisionApp", Util.format("App version (%d -> %d) changed.", registeredVersion, currentVersion));
		}

		return registrationId;
	}

	private static final String PROPERTY_REG_ID = "pushToken";

	private SharedPreferences getGCMPreferences(Context context) {
		// The context argument is not used; the activity's own "UserInfo" preferences are
		// returned.
		return getSharedPreferences("UserInfo", MODE_PRIVATE);
	}

	private static final String PROPERTY_APP_VERSION = "appVersion";

	private static int getAppVersion(Context context) {
		try {
			// Flags 0 ask for no extra package data, since only versionCode is read; a missing own
			// package becomes an unchecked exception.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * GCM sender ID (project number)
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private void registerId4GCM(final Context context) {
		// register blocks on the network, so it runs on a new thread instead of the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String reg;
				try {
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(context);
					}

					reg = mGcm.register(SENDER_ID);

					// A new user keeps the token in mRegId for createUserAccount or attemptLogin
					// to send; a registered user posts it at once through saveRegistrationId. On
					// IOException only a log line is written, and mRegId keeps its previous value.
					if (mNeed2Register) {
						mRegId = reg;
					} else {
						saveRegistrationId(reg);
					}
				} catch (IOException e) {
					reg = "Error :" + e.getMessage();
					Log.i("GCM", reg);
				}
			}
		}).start();
	}

	/**
	 * Setters used by fragments; they only overwrite fields and send nothing.
	 */
	public void setUserInfo(long userId, String msIsdn) {
		mUserId = userId;
		mMsIsdn = msIsdn;
	}

	public void setAccount(String email, String msIsdn) {
		mEmailId = email;
		mMsIsdn = msIsdn;
	}

	/**
	 * Lets fragments tell the new-user flow from the returning-user flow.
	 */
	public boolean need2Register() {
		return mNeed2Register;
	}

	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.provision_container);
		// The double-press exit applies only on AboutYouFragment; other fragments get the default
		// back handling, which pops the back stack or closes the activity.
		if (f instanceof AboutYouFragment) {
			// seconds since boot, so the difference never wraps around
			int now = (int) (SystemClock.elapsedRealtime() / 1000);
			// A second press within EXIT_ELAPSED_TIME seconds closes the activity. For example, a
			// press at 100 s shows the toast and stores 100; a press at 102 s gives 2 < 3 and
			// finishes; a press at 104 s instead gives 4, shows the toast again and stores 104.
			if (now - mLastBackPressedTime < EXIT_ELAPSED_TIME) {
				finish();
			} else {
				Toast.makeText(this, R.string.toast_confirm_exit, Toast.LENGTH_SHORT).show();
				mLastBackPressedTime = now;
			}
		}
		else {
			super.onBackPressed();
		}
	}

    /**
     * 携帯番号登録 + 再登録 : MDN Register
     *
     * @param mdn local format
     */
    public void requestMDNToken(final String smsId, String mdn, final boolean check, final boolean move) {
        // The dialog cannot be cancelled, so the screen stays blocked until a callback dismisses
        // it.
        mDialog = new ProgressDialog(this);
        ProgressDialog dialog = (ProgressDialog) mDialog;
        dialog.setMessage(getText(R.string.wait_msg));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        mMDN = mdn;   // local format

        JSONObject param = new JSONObject();
        try {
            // smsId is sent only when the caller has one; a first request can omit it.
            if (smsId != null) {
                param.put("smsId", smsId);
            }
            param.put("type", "Pro");
            // checkAccount is true on a first attempt; only then does error 3001 open the
            // re-register prompt below, and the retry from that prompt sends false.
            param.put("checkAccount", check);
            // Throws if no country has been chosen, so callers must call setCountryCode first.
            param.put("country", mCountryCode.callingCode);
            param.put("lang", Util.getLanguage());
            param.put("mdn", mMDN);

            getDataManager().getSimpleDataLoader().post(
                    "https://api.provision.example/api/v1/register",
                    param.toString(),
                    new DataLoader.Listener<JsonStatus>() {
                        @Override
                        public void onDataLoaded(JsonStatus json) {
                            try {
                                // The response supplies the smsId and msIsdn that the verify step
                                // needs.
                                JSONObject jsonObject = new JSONObject(json.jsonString);
                                String key = jsonObject.getString("smsId");
                                String num = jsonObject.getString("msIsdn");
                                Log.i("Register", Util.format("Key=%s, MSISDN=%s", key, num));
                                mDialog.dismiss();
                                // With move set, VerifyMDNFragment is pushed on the back stack, so
                                // back returns to number entry; without it, only the dialog is
                                // dismissed and the current screen stays.
                                if (move) {
                                    Bundle b = new Bundle();
                                    b.putString("smsId", key);
                                    b.putString("msIsdn", num);
                                    Fragment f = new VerifyMDNFragment();
                                    f.setArguments(b);
                                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                    ft.replace(R.id.provision_container, f).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onListDataLoaded(List<JsonStatus> list) {
                        }
                    },
                    new DataLoader.ErrorListener() {

                        @Override
                        public void onDataFailed(LoaderError e) {
                            mDialog.dismiss();
                            int code = e.getCode();
                            Log.i("Register", Util.format("Error(%d) = '%s'", code, e.getMessage()));
                            // No connection shows the offline alert; any other error, apart from
                            // 3001 with check set, is only logged.
                            if (e.isLocalError()) {
                                Util.showOfflineAlert(ProvisionActivity.this);
                            } else if (check && code == 3001) {
                                // 既に登録されていますが、再登録しますか？
                                AlertDialog.Builder builder = new AlertDialog.Builder(ProvisionActivity.this);
                                AlertDialog a = builder
                                        .setMessage(R.string.propmpt_reregister)
                                        .setPositiveButton(android.R.string.yes,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The retry reuses the saved mMDN and the same move
                                                        // flag but passes check as false, so this branch
                                                        // cannot open the prompt a second time.
                                                        requestMDNToken(smsId, mMDN, false, move);
                                                    }
                                                })
                                        .setNegativeButton(android.R.string.no,
                                                new DialogInterface.OnClickListener() {
                                                    // Declining only closes the prompt and leaves the
                                                    // number screen as it is.
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                }).create();
                                a.show();
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** OTP(手入力の認証コード）の認証確認 */
    public void verifyMDNToken(
            final String smsId,
            final String msIsdn,
            String verifyNumber) {

        mDialog = new ProgressDialog(this);
        ProgressDialog dialog = (ProgressDialog) mDialog;
        dialog.setMessage(getText(R.string.wait_msg));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        JSONObject param = new JSONObject();
        try {
            param.put("smsId", smsId);
            param.put("msIsdn", msIsdn);
            param.put("token", verifyNumber);

            // PUT to the same endpoint used by requestMDNToken, sending the typed code as token.
            getDataManager().getSimpleDataLoader().put(
                    "https://api.provision.example/api/v1/register",
                    null,
                    param.toString(),
                    new DataLoader.Listener<JsonStatus>() {
                        @Override
                        public void onDataLoaded(JsonStatus json) {
                            try {
                                JSONObject jsonObject = new JSONObject(json.jsonString);
                                // The response values are only logged; the next screen gets the
                                // smsId and msIsdn passed in by the caller.
                                Log.i("Verify", Util.format("Key=%s, MSISDN=%s", jsonObject.getString("smsId"), jsonObject.getString("msIsdn")));

                                Bundle b = new Bundle();
                                b.putString("smsId", smsId);
                                b.putString("msIsdn", msIsdn);
                                Fragment f = new AboutYouFragment();
                                f.setArguments(b);
                                mDialog.dismiss();
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                // Replaced without addToBackStack, so back on AboutYouFragment
                                // cannot return to the verify screen and goes through the
                                // double-press exit in onBackPressed.
                                ft.replace(R.id.provision_container, f).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onListDataLoaded(List<JsonStatus> list) {
                        }
                    },
                    new DataLoader.ErrorListener() {
                        @Override
                        public void onDataFailed(LoaderError e) {
                            mDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ProvisionActivity.this);
                            // Connection failures and server rejections get different alerts; both
                            // leave the verify screen showing so the code can be typed again.
                            if (e.isLocalError()) {
                                Util.showOfflineAlert(builder);
                            } else {
                                Util.showAlert(builder, R.string.mdn_verify_fail);  // 登録番号の認証に失敗しました。
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    boolean savePushToken(String pushToken) {
        // Stores the token together with the current app version code.
        return getDataManager().getDeviceLoader().writePushToken(pushToken, getAppVersion(getApplicationContext()));
    }

    boolean saveSessionKey(long userId, String sessionKey, long expiredDate) {
	    return getDataManager().getDeviceLoader().writeSessionKey(userId, sessionKey, expiredDate);
	}

	/**
	 * Writes the device record first; the account user (all mask fields) and the registered flag
	 * are saved only when that write succeeds, so a failed device write leaves neither saved.
	 */
	boolean saveAccountDevice(AccountUser user, Device device) {
		int appVersion = getAppVersion(getApplicationContext());

		if (getDataManager().getDeviceLoader().setDevice(user.id, device, appVersion)) {
			getDataManager().getAccountUserLoader().setAccountUser(user, EnumSet.allOf(AccountUser.Mask.class));
			getDataManager().setRegistered();
			return true;
		}
		return false;
	}

	// register pushToken for registered user.
	boolean saveRegistrationId(final String regId) {
		JSONObject param = new JSONObject();
		try {
			param.put("userId", mUserId);
			param.put("deviceId", mDeviceId);
			param.put("sessionKey", mSessionKey);
			param.put("pushToken", regId);
			// The password is added only once the stored expiry has passed; for example, with
			// mExpiredDate 0 (none saved), every call includes it.
			if (System.currentTimeMillis() > mExpiredDate) {
				param.put("password", mPassword);   // 再ログイン時
			}

			getDataManager().getSimpleDataLoader().post(
					"https://api.provision.example/api/v1/pushTokens",
					param.toString(),
					new DataLoader.Listener<JsonStatus>() {
						@Override
						public void onDataLoaded(JsonStatus json) {
							try {
								JSONObject jsonObject = new JSONObject(json.jsonString);
								// The server's ids replace the saved ones before the token and the
								// session are written locally.
								mUserId = Long.valueOf(jsonObject.getString("userId"));
								mDeviceId = Long.valueOf(jsonObject.getString("deviceId"));
								boolean save = savePushToken(regId);
								// When a new session key comes back, its save result replaces the
								// token save result, so whether MainActivity opens depends on the
								// session write.
								if (jsonObject.getBoolean("sessionKeyInclude")) {
									String sessionKey = jsonObject.getString("sessionKey");
									long expiredDate = jsonObject.getLong("expiredDate");
									save = saveSessionKey(mUserId, sessionKey, expiredDate);
								}
								// If saving failed, the activity stays on its current screen and
								// shows no message.
								if (save) {
									startActivity(new Intent(ProvisionActivity.this, MainActivity.class));
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onListDataLoaded(List<JsonStatus> list) {
						}
					},
					new DataLoader.ErrorListener() {
						@Override
						public void onDataFailed(LoaderError e) {
							// Only connection failures show an alert; server errors are dropped
							// without a message.
							if (e.isLocalError()) {
								Util.showOfflineAlert(ProvisionActivity.this);
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns false at once; the real outcome is known only in the callbacks above.
		return false;
	}

	// ▼ For Create User Account 新規登録時ユーザ登録
    public void createUserAccount(final String mdn, final String nickName, final String email, final String password,
                                  long profession, long specialty, String certificate, String smsId) {

        mDialog = new ProgressDialog(this);
        ProgressDialog dialog = (ProgressDialog) mDialog;
        dialog.setMessage(getText(R.string.wait_msg));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        JSONObject param = new JSONObject();
        try {
            // 地域コードはMDNの方を使う
            param.put("country", mCountryCode.code2);   // for mdn
            param.put("msIsdn", mdn);
            param.put("nickName", nickName);

            param.put("profession", profession);    // 新規登録時職業種別選択
            param.put("specialty", specialty);    // 新規登録時診療科選択
            if (certificate != null) {
                param.put("license", certificate); // 認定証No
            }
            param.put("smsId", smsId);

            // Same device fields as attemptLogin sends: device type, ANDROID_ID, model and push
            // token, which is still the empty string if background registration has not finished.
            param.put("deviceType", "A");
            param.put("p_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            param.put("model", android.os.Build.MODEL);
            param.put("pushToken", mRegId);

            // Email and password are optional and sent only when both are given; mEmailId changes
            // only then, otherwise the saved user keeps the earlier email.
            if (email != null && password != null) {
                param.put("email", email);
                param.put("password", password);
                mEmailId = email;
            }

            getDataManager().getSimpleDataLoader().post(
                    "https://api.provision.example/api/v1/accounts",
                    param.toString(),
                    new DataLoader.Listener<JsonStatus>() {
                        @Override
                        public void onDataLoaded(JsonStatus json) {
                            try {
                                JSONObject jsonObject = new JSONObject(json.jsonString);
                                mUserId = Long.valueOf(jsonObject.getString("userId"));
                                mDeviceId = Long.valueOf(jsonObject.getString("deviceId"));
                                mMsIsdn = jsonObject.getString("msIsdn");
                                mNickName = nickName;
                                // The password stored on the device comes from the response, not
                                // from the password argument.
                                String password = jsonObject.getString("password");
                                String sessionKey = jsonObject.getString("sessionKey");
                                long expiredDate = jsonObject.getLong("expiredDate");

								// Built from the server response except for email and nickname,
								// which come from this activity.
								AccountUser user = new AccountUser();
								user.id = mUserId;
								user.msIsdn = mMsIsdn;
								user.email = mEmailId;
								user.nickName = mNickName;
								user.profession = jsonObject.getInt("profession");
								user.specialty = jsonObject.getInt("specialty");
								user.country = jsonObject.getString("country");
								user.needLicense = jsonObject.getBoolean("needLicense");

								Device device = new Device();
								device.id = mDeviceId;
								device.passwd = password;
								device.sessionKey = sessionKey;
								device.expiredDate = expiredDate;
								device.pushToken = mRegId;

								// When the device record cannot be written, nothing is fetched and
								// the screen stays, without the wait dialog.
								if (saveAccountDevice(user, device)) {

                                    // DBから全動画一覧取得
                                    DataListener listener = new DataListener() {
                                        @Override
                                        public void onDataLoaded() {
											mDialog.dismiss();
											Bundle bundle = MainActivity.createBundle(true);
                                            Intent intent = new Intent(ProvisionActivity.this, MainActivity.class);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                            finish();
                                        }
                                    };
                                    // The wait dialog stays up through the private video fetch and
                                    // is dismissed in the listener just before MainActivity starts
                                    // with createBundle(true).
                                    getDataManager().privateVideoDataLoaderFetch(listener);
                                } else {
                                    mDialog.dismiss();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onListDataLoaded(List<JsonStatus> list) {
                        }
                    },
                    new DataLoader.ErrorListener() {
                        @Override
                        public void onDataFailed(LoaderError e) {
                            // Server errors show the server's message text directly.
                            mDialog.dismiss();
                            if (e.isLocalError()) {
                                Util.showOfflineAlert(ProvisionActivity.this); // オフラインのため通信できませんでした。
                            } else {
                                Util.showAlert(ProvisionActivity.this, e.getMessage());
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // ▲ End For Create User Account  新規登録時ユーザ登録


    // ▼ For Login 引き継ぎ(再インストール）時ログイン
    public void attemptLogin(final String email, final String password) {

        mDialog = new ProgressDialog(this);
        ProgressDialog dialog = (ProgressDialog) mDialog;
        dialog.setMessage(getText(R.string.wait_msg));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        JSONObject param = new JSONObject();
        try {
            // Posts to the same endpoint as createUserAccount, but with only credentials and
            // device fields.
            param.put("email", email);
            param.put("password", password);
            param.put("deviceType", "A");
            param.put("p_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            param.put("model", android.os.Build.MODEL);
            param.put("pushToken", mRegId);

            getDataManager().getSimpleDataLoader().post(
                    "https://api.provision.example/api/v1/accounts",
                    param.toString(),
                    new DataLoader.Listener<JsonStatus>() {
                        @Override
                        public void onDataLoaded(JsonStatus json) {
                            try {
                                JSONObject jsonObject = new JSONObject(json.jsonString);
                                mUserId = Long.valueOf(jsonObject.getString("userId"));
                                mDeviceId = Long.valueOf(jsonObject.getString("deviceId"));
                                mMsIsdn = jsonObject.getString("msIsdn");
                                mEmailId = email;
                                mNickName = jsonObject.getString("nickName");
                                // As in createUserAccount, the device keeps the password returned
                                // by the server.
                                String password = jsonObject.getString("password");
                                String sessionKey = jsonObject.getString("sessionKey");
                                long expiredDate = jsonObject.getLong("expiredDate");

                                AccountUser user = new AccountUser();
                                user.id = mUserId;
                                user.msIsdn = mMsIsdn;
                                user.email = mEmailId;
                                user.nickName = mNickName;
                                user.profession = jsonObject.getInt("profession");
                                user.specialty = jsonObject.getInt("specialty");
                                user.country = jsonObject.getString("country");
                                // Login responses also supply multiLogin, an optional picture
                                // (skipped when it is JSON null) and groupOptions, which account
                                // creation does not read.
                                user.multiLogin = jsonObject.getBoolean("multiLogin");
                                user.needLicense = jsonObject.getBoolean("needLicense");
                                if (!jsonObject.isNull("picture")) {
                                    user.picture = jsonObject.getString("picture");
                                }
                                user.groupOptions = jsonObject.getInt("groupOptions");

                                Device device = new Device();
                                device.id = mDeviceId;
                                device.passwd = password;
                                device.sessionKey = sessionKey;
                                device.expiredDate = expiredDate;
                                device.pushToken = mRegId;

								if (saveAccountDevice(user, device)) {

									// DBから全動画一覧取得
									DataListener listener = new DataListener() {
										@Override
										public void onDataLoaded() {
											Bundle bundle = MainActivity.createBundle(false);  // NavigationFragmentへの初期画面選択の渡し
											Intent intent = new Intent(ProvisionActivity.this, MainActivity.class);
											intent.putExtras(bundle);   // NavigationFragmentへの初期画面選択の渡し
											mDialog.dismiss();
											startActivity(intent);
											finish();
										}
									};
									// After the private video list is fetched, MainActivity opens
									// with createBundle(false), unlike the true used after account
									// creation.
									getDataManager().privateVideoDataLoaderFetch(listener);
								} else {
									mDialog.dismiss();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onListDataLoaded(List<JsonStatus> list) {
						}
					},
					new DataLoader.ErrorListener() {
						@Override
						public void onDataFailed(LoaderError e) {
							// Any server error is shown as an incorrect login; connection errors
							// get the offline alert instead.
							mDialog.dismiss();
							AlertDialog.Builder builder = new AlertDialog.Builder(ProvisionActivity.this);
							if (e.isLocalError()) {
								Util.showOfflineAlert(builder); // オフラインのため通信できませんでした。
							} else {
								Util.showAlert(builder, R.string.error_incorrect_login);
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    // ▲ End For Login 引き継ぎ(再インストール）時ログイン

	/**
	 * Each downloaded modular DRM video consists of three files, code.mpd,
	 * code.m4v and code.m4a.
	 * A file is kept only if all three files of its video exist and the DB
	 * lists it; otherwise it is deleted. Afterwards DRM key rows without
	 * files are removed.
	 */
	private void checkDownloadFile() {
		// The DB list is read even when cleanup is skipped; files are touched only for modular DRM
		// with storage read permission granted.
		List<String> fileNameList = getDataManager().getModularDrmLoader().checkDownloadFileList();
		if (Util.isDrmModular()
				&& ContextCompat.checkSelfPermission(ProvisionActivity.this,
				Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			List<String> allFileNameList = CustomUtil.getModularFullVideoFileNames();

			for (String fileName : allFileNameList) {
				// Example: the mpd, m4v and m4a files of one code give a count of 3, and that
				// video stays only if the DB list has it; a code with just two files counts 2 and
				// is deleted.
				if (Collections.frequency(allFileNameList, fileName) == 3) {
					if (!fileNameList.contains(fileName)) {
						getDataManager().getModularDrmLoader().deleteModularVideoFile(fileName);
					}
				} else {
					getDataManager().getModularDrmLoader().deleteModularVideoFile(fileName);
				}
			}

			// The surviving file names are listed again after deletion, so DRM key rows are
			// checked against what is left on disk.
			List<String> checkFileNames = CustomUtil.getModularVideoFileNames();
			getDataManager().getModularDrmLoader().deleteDrmKeyTableWithOutFile(checkFileNames);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
