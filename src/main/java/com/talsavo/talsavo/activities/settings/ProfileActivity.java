/*
 * Shows and edits the signed-in account's profile through the AccountUser returned by
 * getAccountUserClone; all edits go into that object and reach the server only through save.
 * onCreate fills the fields from it and wires the picture, profession, specialty and save taps.
 * The two chooser dialogs write the picked id into mUser and call updateViews, which refreshes the
 * labels and shows or hides the licence field. save checks the nickname and licence, then sends
 * the masked fields through the loader and closes on success. Picture changes go through the base
 * class: updatePictureView shows the local file at once, and uploadPicture sends it and copies
 * back the server's picture.
 */
package com.talsavo.talsavo.activities.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseUploadableActivity;
import com.talsavo.talsavo.loaders.AccountUserDataLoader;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.loaders.LoaderError;
import com.talsavo.talsavo.models.AccountUser;
import com.talsavo.talsavo.models.Profession;
import com.talsavo.talsavo.models.Specialty;
import com.talsavo.libs.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The account's profile: picture, nickname, profession, specialty and licence number. Started
 * with the extra "Warning" when the account still needs a licence number.
 */
public class ProfileActivity extends BaseUploadableActivity {
    private AccountUserDataLoader mLoader;
    private AccountUser mUser;
    private EditText mNickNameView;
    private EditText mLicenseView;
    private TextView mProfessionView;
    private TextView mSpecialtyView;
    private ImageView mPictureView;
    /**
     * Profession held when the screen opened; save compares against it, so changing the profession
     * forces the licence check even for an account that already had one.
     */
    private int mSavedProfession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_profile);

        mLoader = getDataManager().getAccountUserLoader();
        mUser = mLoader.getAccountUserClone();
        mSavedProfession = mUser.profession;
        setCropOption(256, 256, true);

        mPictureView = (ImageView) findViewById(R.id.profile_picture);
        accountToImage(mUser, mPictureView, R.drawable.ic_item_profile_medium);
        mPictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImageIntent();
            }
        });
        mNickNameView = (EditText) findViewById(R.id.profile_nickname);
        mNickNameView.setText(mUser.nickName);
        mLicenseView = (EditText) findViewById(R.id.profile_license);
        mLicenseView.setText(mUser.license);
        mProfessionView = (TextView) findViewById(R.id.profile_profession);
        mProfessionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseProfession();
            }
        });
        mSpecialtyView = (TextView) findViewById(R.id.profile_specialty);
        mSpecialtyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSpecialty();
            }
        });
        // The warning banner shows only when the caller passed Warning as true; without the extra
        // it stays hidden.
        findViewById(R.id.profile_warning).setVisibility(
                getIntent().getBooleanExtra("Warning", false) ? View.VISIBLE : View.GONE);
        findViewById(R.id.profile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Called after wiring so the labels and licence visibility match the loaded profession and
        // specialty before any dialog is used.
        updateViews();
    }

    private void updateViews() {
        mProfessionView.setText(Profession.idToString(mUser.profession));
        mSpecialtyView.setText(Specialty.idToString(mUser.specialty));
        // Because visibility follows the current profession, picking one that needs no licence
        // hides the field at once, and save then skips the licence branch.
        mLicenseView.setVisibility(Profession.needLicense(mUser.profession) ? View.VISIBLE : View.GONE);
    }

    private void chooseProfession() {
        final List<Profession> professions = new ArrayList<>();
        for (Profession p : getDataManager().getProfessionLoader().getProfessions(null)) {
            // Ids that are whole multiples of 100 are left out of the dialog, e.g. 300 is skipped
            // while 301 is listed.
            if (p.id % 100 != 0)
                professions.add(p);
        }
        String[] names = new String[professions.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = professions.get(i).toString();
        new AlertDialog.Builder(this).setTitle(R.string.select_profession)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the filtered list, not the loader's list, because names
                        // was built from the filtered list in the same order.
                        mUser.profession = professions.get(which).id;
                        updateViews();
                    }
                }).show();
    }

    private void chooseSpecialty() {
        // The dialog index maps straight into this list, since names is built from it in order.
        final List<Specialty> specialties = getDataManager().getSpecialtyLoader().getSpecialties(null);
        String[] names = new String[specialties.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = specialties.get(i).name;
        new AlertDialog.Builder(this).setTitle(R.string.select_specialty)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUser.specialty = specialties.get(which).id;
                        updateViews();
                    }
                }).show();
    }

    /**
     * A profession that needs a licence is saved only with a licence number of four or more
     * characters, asked for when the account still needs one, the profession was changed or a
     * number was typed. An empty field otherwise sends no licence and leaves the one the server
     * holds.
     */
    void save() {
        // Trimmed before the empty check, so a nickname of only spaces is rejected with an error
        // and nothing is sent.
        mUser.nickName = mNickNameView.getText().toString().trim();
        if (mUser.nickName.isEmpty()) {
            mNickNameView.setError(getString(R.string.enter_name));
            return;
        }
        // Nickname, profession and specialty are sent on every save; the licence mask is added
        // only when a licence passes the check below.
        EnumSet<AccountUser.Mask> masks = EnumSet.of(AccountUser.Mask.NICKNAME, AccountUser.Mask.PROFESSION,
                AccountUser.Mask.SPECIALTY);
        String license = mLicenseView.getText().toString().trim();
        // Example: an account not flagged needLicense keeps a profession that needs a licence and
        // leaves the field empty, so the branch is skipped and no licence is sent; typing "12"
        // enters it, and its length 2 stops the save.
        if (Profession.needLicense(mUser.profession) && (mUser.needLicense
                || mUser.profession != mSavedProfession || !license.isEmpty())) {
            mUser.license = license;
            if (mUser.license.length() < 4) {
                mLicenseView.setError(getString(R.string.need_license_no));
                return;
            }
            masks.add(AccountUser.Mask.NEED_LICENSE);
        }
        // On success a toast shows and the screen closes; on failure an alert shows the loader's
        // message and the screen stays open with the edits.
        mLoader.put(mUser, masks, new DataLoader.Listener<AccountUser>() {
            @Override
            public void onDataLoaded(AccountUser data) {
                Toast.makeText(ProfileActivity.this, R.string.toast_profile_saved, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onListDataLoaded(List<AccountUser> data) {
            }
        }, new DataLoader.ErrorListener() {
            @Override
            public void onDataFailed(LoaderError error) {
                Util.showAlert(ProfileActivity.this, error.getMessage());
            }
        });
    }

    @Override
    protected void updatePictureView(String path) {
        // Shows the picked file from local storage, separately from the upload.
        urlToImage("file://" + path, mPictureView, R.drawable.ic_item_profile_medium);
    }

    @Override
    protected void uploadPicture(String path) {
        mLoader.updatePicture(path, new DataLoader.Listener<AccountUser>() {
            @Override
            public void onDataLoaded(AccountUser account) {
                // Only the picture field is copied from the server's answer, so other unsaved
                // edits in mUser stay as typed.
                mUser.picture = account.picture;
                accountToImage(mUser, mPictureView, R.drawable.ic_item_profile_medium);
            }

            @Override
            public void onListDataLoaded(List<AccountUser> data) {
            }
        });
    }
}
