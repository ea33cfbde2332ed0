/*
 * Sign-up form of the provisioning flow that gathers a name, a profession, a specialty, an email
 * with password and, when the profession needs one, a license number. Profession and specialty are
 * picked in separate fragments swapped into the provision container, and the picked value is left
 * on ProvisionActivity, where onResume copies it in and clears it. Email and password come back
 * from EmailActivity through onActivityResult. The sign-up button validates the form and passes
 * everything, with the msIsdn and smsId arguments, to createUserAccount.
 */
package com.talsavo.talsavo.fragments.provision;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.provision.ProvisionActivity;
import com.talsavo.talsavo.activities.settings.EmailActivity;
import com.talsavo.talsavo.fragments.BaseFragment;
import com.talsavo.talsavo.models.Profession;
import com.talsavo.talsavo.models.Specialty;
import com.talsavo.libs.Util;

public class AboutYouFragment extends BaseFragment {
	/**
	 * Request code that onActivityResult matches to recognise the EmailActivity result.
	 */
	final static int EMAIL_ACTIVITY = 1;
	ProvisionActivity mActivity;
	EditText mNameEditText;
	EditText mLicenseEditText;
	CheckedTextView mEmailView;
	String mNickName;
	String mMsIsdn;
	String mSmsId;
	String mLicenseNo;
	CheckedTextView mProfessionView;
	CheckedTextView mSpecialtyView;
	Profession mProfession;
	boolean mNeedLicense;
	Specialty mSpecialty;
	String mEmail;
	String mPasswd;
	/**
	 * Time of the last accepted sign-up click, used to drop repeat clicks.
	 */
	long mLastClickTime = 0;

	/**
	 * Checks fields in order and stops at the first failure: a trimmed name of at least two
	 * characters, then profession, then specialty, then a license of at least four characters only
	 * when one is needed. Name and license problems show as an inline error on the field, while a
	 * missing profession or specialty shows in a dialog. For example, a name of "A" sets
	 * enter_name on the name box and returns false.
	 */
	boolean checkFieldValidation() {

		TextView view = null;
		int msgId = 0;

		mNickName = mNameEditText.getText().toString().trim();
		if (mNickName == null || mNickName.length() < 2) {
			view = mNameEditText;
			msgId = R.string.enter_name;
		} else if (mProfession == null) {
			msgId = R.string.enter_profession;
		} else if (mSpecialty == null) {
			msgId = R.string.enter_specialty;
		} else {
			mLicenseNo = mLicenseEditText.getText().toString().trim();
			if (mNeedLicense && mLicenseNo.length() < 4) {
				view = mLicenseEditText;
				msgId = R.string.need_license_no;
			}
		}

		if (0 != msgId) {
			switch (msgId) {
			case R.string.enter_name:
			case R.string.need_license_no:
				view.setError(getString(msgId));
				view.requestFocus();
				break;

			default:
				new AlertDialog.Builder(getActivity())
						.setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.app_name)
						.setNeutralButton(R.string.button_close, null)
						.setMessage(msgId).create().show();
				break;
			}
		}
		return 0 == msgId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = (ProvisionActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_about_you, container,
				false);

		setActionBarTitle(R.string.title_about_you);

		// To prepare profession and specialty list.
		mActivity.getProfessionList(true);
		mActivity.getSpecialtyList(true);

		Bundle bundle = getArguments();
		// The fragment must be created with arguments holding msIsdn and smsId, which are passed
		// on unchanged at sign-up.
		mMsIsdn = bundle.getString("msIsdn");
		mSmsId = bundle.getString("smsId");

		mNameEditText = (EditText) view.findViewById(R.id.etYourName);
		mNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Util.showKeyboard(mActivity, v, hasFocus);
			}
		});

		mLicenseEditText = (EditText) view
				.findViewById(R.id.etLicenseNumber);
		// On first creation mProfession is null, so the license box starts hidden. When the view
		// is rebuilt after a picker is popped, the kept fields restore the earlier state.
		mNeedLicense = null != mProfession && mProfession.needLicense();
		mLicenseEditText.setVisibility(mNeedLicense ? View.VISIBLE : View.GONE);
		mLicenseEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Util.showKeyboard(mActivity, v, hasFocus);
			}
		});

		mProfessionView = (CheckedTextView) view
				.findViewById(R.id.profession_textview);
		if(null != mProfession) {
			mProfessionView.setText(mProfession.toString());
		}

		mProfessionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears any earlier pick so that onResume only applies a choice made in the
				// picker. The current id, or 0 when there is none, is passed to the picker.
				mActivity.setProfession(null);
				Fragment fragment = new ProfessionFragment();
				fragment.setArguments(ProfessionFragment.createBundle(
						mProfession == null ? 0 : mProfession.id,
						mActivity.getProfessionList(false)));

				mActivity
						.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.provision_container, fragment)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.addToBackStack(null).commit();
			}
		});

		mSpecialtyView = (CheckedTextView) view
				.findViewById(R.id.specialty_textview);
		if(null != mSpecialty) {
			mSpecialtyView.setText(mSpecialty.name);
		}
		mSpecialtyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.setSpecialty(null);
				Fragment fragment = new SpecialtyFragment();
				fragment.setArguments(SpecialtyFragment.createBundle(
						mSpecialty == null ? 0 : mSpecialty.id,
						mActivity.getSpecialtyList(false)));

				mActivity
						.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.provision_container, fragment)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.addToBackStack(null).commit();
			}
		});

		mEmailView = (CheckedTextView) view.findViewById(R.id.email_textview);
		// The address is shown only once a password has come back with it.
		if (null != mEmail && null != mPasswd) {
			mEmailView.setText(mEmail);
		}

		mEmailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), EmailActivity.class);
				// Only a non-empty address is passed on as the Email extra.
				if (!TextUtils.isEmpty(mEmail)) {
					intent.putExtra("Email", mEmail);
				}
				intent.putExtra("Provision", true);
				startActivityForResult(intent, EMAIL_ACTIVITY);
			}
		});

		Button buttonSignUp = (Button) view.findViewById(R.id.btnSignUp);
		buttonSignUp.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				// Clicks within 1000 ms of the last accepted one are ignored. The time is updated
				// only when validation passes, so a rejected form can be resubmitted at once.
				// After a click accepted at 5000 ms, a click at 5800 ms is dropped and one at 6100
				// ms goes through.
				if (currentTime - mLastClickTime > 1000
						&& checkFieldValidation()) {
					mLastClickTime = currentTime;
					// Validation guarantees profession and specialty are set here; the license is
					// sent only when needed, otherwise null.
					mActivity.createUserAccount(mMsIsdn, mNickName,
							mEmail, mPasswd,
							mProfession.id, mSpecialty.id,
							mNeedLicense ? mLicenseNo : null,
							mSmsId);
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK
				&& requestCode == EMAIL_ACTIVITY) {
			// An empty returned address puts the set_email prompt back.
			mEmail = data.getStringExtra("Email");
			mPasswd = data.getStringExtra("Passwd");
			if (!TextUtils.isEmpty(mEmail)) {
				mEmailView.setText(mEmail);
			} else {
				mEmailView.setText(R.string.set_email);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		// Applies a profession left by ProfessionFragment and clears it so it is applied only
		// once. Picking a profession that needs a license shows the license alert and focuses the
		// license box, which is now visible.
		Profession profession = mActivity.getProfession();
		if (null != profession) {
			mProfession = profession;
			mProfessionView.setText(mProfession.toString());
			mActivity.setProfession(null);
			mNeedLicense = mProfession.needLicense();
			if(mNeedLicense) {
				Util.showLicenseAlert(getActivity());
				mLicenseEditText.setVisibility(View.VISIBLE);
				mLicenseEditText.requestFocus();
			} else {
				mLicenseEditText.setVisibility(View.GONE);
			}
		}

		Specialty specialty = mActivity.getSpecialty();
		if (null != specialty) {
			mSpecialty = specialty;
			mSpecialtyView.setText(mSpecialty.name);
			mActivity.setSpecialty(null);
		}
		super.onResume();
	}
}
