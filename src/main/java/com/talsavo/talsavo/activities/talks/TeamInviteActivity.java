/*
 * Lets the user invite one person to a team by phone number, either typed in or picked from the
 * device's phone contacts. onCreate reads the team, country and number from the launching Intent's
 * extras, which createBundle builds. onResume then prefills the fields and wires the send button,
 * the contact list and the search box. Picking a contact copies its number, without dashes, into
 * the number field, and typing in the search box narrows the list through ContactsAdapter.filter.
 * Sending passes one TeamMember to the data loader; when its list callback fires, a toast appears,
 * mAdded is set and finish returns RESULT_OK to the caller.
 */
package com.talsavo.talsavo.activities.talks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.models.Contact;
import com.talsavo.talsavo.models.Team;
import com.talsavo.talsavo.models.TeamMember;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TeamInviteActivity extends BaseActivity {

    private Team mTeam;
    /**
     * Set only inside the loader's list callback; finish reads it to decide whether to report
     * RESULT_OK, so leaving before that callback sets no result.
     */
    private boolean mAdded = false;
    String mCountry;
    String mMdn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras must hold a "team" parcelable, because mTeam.name is read for the title right
        // after; country and mdn may be absent and are then null.
        updateDataFromBundle(getIntent().getExtras());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(mTeam.name);

        setContentView(R.layout.activity_team_invite);

        sendEventToTracker("Team", "Invite", "Member", 1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs on every return to the foreground, so the contacts are re-queried and the
        // listeners rebuilt each time, and non-null extras overwrite whatever the user had typed.
        final EditText countryEdit = (EditText) findViewById(R.id.team_invite_country);
        if (mCountry != null) countryEdit.setText(mCountry);
        EditText editText = (EditText) findViewById(R.id.team_invite_send_number);
        if (mMdn != null) editText.setText(mMdn);

        Button sendButton = (Button) findViewById(R.id.team_invite_send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText sendNumber = (EditText) findViewById(R.id.team_invite_send_number);
                final String mdn = sendNumber.getText().toString();
                final String country = countryEdit.getText().toString();

                // toString on the field text does not yield null, so in practice only an empty
                // number or an empty country stops the send with a toast.
                if (mdn == null || mdn.equals("") || country == null || country.equals("")) {
                    Toast.makeText(TeamInviteActivity.this, getString(R.string.toast_enter_phonenumber), Toast.LENGTH_SHORT).show();
                    return;
                }

                inviteTeamMember(mdn, country);
            }
        });

        final ListView listView = (ListView) findViewById(R.id.list_contact);

        // Kept in a final local so the search watcher below filters the same adapter instance that
        // the list displays.
        final ContactsAdapter adapter = new ContactsAdapter(this, R.layout.list_contact, getContactList());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItemAtPosition reads from the filtered list, so position i matches the row on
                // screen. The dashes added by getContactList are removed here, e.g.
                // "010-1234-5678" becomes "01012345678".
                Contact itemContact = (Contact) adapterView.getItemAtPosition(i);
                if (itemContact==null) return;
                String phoneNumber = itemContact.getPhoneNumber();
                phoneNumber = phoneNumber.replaceAll("-", "");
                EditText sendNumber = (EditText) findViewById(R.id.team_invite_send_number);
                sendNumber.setText(phoneNumber);
            }
        });

        final EditText editSearch = (EditText) findViewById(R.id.team_person_search);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Lowercased again inside filter, so name matching is case-insensitive either way.
                String text = editSearch.getText().toString().toLowerCase(Locale.getDefault());
                adapter.filter(text);
            }
        });
    }

    /**
     * The keys here must match the ones read in updateDataFromBundle.
     */
    public static Bundle createBundle(Team team, String country, String mdn) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("team", team);
        bundle.putString("country", country);
        bundle.putString("mdn", mdn);
        return bundle;
    }

    private void updateDataFromBundle(Bundle bundle) {
        mTeam = bundle.getParcelable("team");
        mCountry = bundle.getString("country");
        mMdn = bundle.getString("mdn");
    }

    private ArrayList<Contact> getContactList() {
        ContentResolver cr = getContentResolver();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // The loop below reads columns by index, so this order fixes 0 as contact id, 1 as number
        // and 2 as display name.
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        String order = "display_name COLLATE LOCALIZED ASC";
        Cursor cursor = cr.query(uri, projection, null, null, order);
        ArrayList<Contact> contactlist = new ArrayList<Contact>();

        // Each phone row becomes one Contact, so a contact with several numbers is listed once per
        // number. After dashes are removed, 10 characters split 3-3-4 ("0212345678" gives
        // "021-234-5678"), and 9 or more other lengths split 3-4-rest ("01012345678" gives
        // "010-1234-5678"). Numbers of 8 or fewer characters stay as they are, and spaces or "+"
        // count toward the length.
        if (cursor.moveToFirst()) {
            do {
                String phoneNumber = cursor.getString(1);
                phoneNumber = phoneNumber.replaceAll("-", "");
                if (phoneNumber.length() == 10) {
                    phoneNumber = phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3, 6) + "-" + phoneNumber.substring(6);
                } else if (phoneNumber.length() > 8) {
                    phoneNumber = phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3, 7) + "-" + phoneNumber.substring(7);
                }

                Contact ct = new Contact();
                // Stores the contact id, not a photo id; openPhoto appends it to the contacts URI
                // to find the picture.
                ct.setPhotoId(cursor.getLong(0));
                ct.setPhoneNumber(phoneNumber);
                ct.setName(cursor.getString(2));
                contactlist.add(ct);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return contactlist;
    }

    private void inviteTeamMember(final String mdn, String country) {
        TeamMember newMember = new TeamMember();
        newMember.mdn = mdn;
        newMember.country = country;
        ArrayList<TeamMember> newMembers = new ArrayList<>();
        newMembers.add(newMember);
        // The member list always has one entry. Only onListDataLoaded reacts; its toast shows the
        // invitation text followed by the raw number.
        getDataManager().getTeamMemberDataLoader().addTeamMembers(this, mTeam.id, newMembers, new DataLoader.Listener<TeamMember>() {
            @Override
            public void onDataLoaded(TeamMember newTeamMember) {
            }


            @Override
            public void onListDataLoaded(List<TeamMember> data) {
                Toast toast = Toast.makeText(TeamInviteActivity.this, getString(R.string.toast_invitation_sent) + mdn, Toast.LENGTH_SHORT);
                // Reaches into the toast's default layout to center a message that may wrap onto
                // two lines.
                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                v.setGravity(Gravity.CENTER);
                toast.show();
                mAdded = true;
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow goes through finish so the result logic below still applies.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Without a completed invite no result is set, so the caller gets the default
        // RESULT_CANCELED.
        if (mAdded) {
            setResult(RESULT_OK, new Intent());
        }
        super.finish();
    }

    /**
     * Keeps the full contact list in _origin and shows _searchResult, a filtered copy; getCount,
     * getItem and getView read only _searchResult.
     */
    private class ContactsAdapter extends BaseAdapter {
        private final LayoutInflater _inflater;
        private final Context _context;
        private final List<Contact> _origin;
        private final List<Contact> _searchResult;
        private final int _resourceId;

        public ContactsAdapter(Context context, int resourceId, List<Contact> origin) {
            _context = context;
            _resourceId = resourceId;
            _inflater = LayoutInflater.from(context);
            _origin = origin;
            _searchResult = new ArrayList<Contact>();
            _searchResult.addAll(origin);
        }

        @Override
        public int getCount() {
            return _searchResult.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public Contact getItem(int i) {
            return _searchResult.get(i);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows keep their child views in the tag, so findViewById runs only when a
            // row is first inflated.
            ViewHolder holder = null;

            if (view == null) {
                view = _inflater.inflate(_resourceId, null);
                holder = new ViewHolder();

                holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
                holder.tv_phonenumber = (TextView) view.findViewById(R.id.tv_phonenumber);
                holder.iv_photoid = (ImageView) view.findViewById(R.id.iv_photo);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Contact contact = getItem(i);
            holder.tv_name.setText(contact.getName());
            holder.tv_phonenumber.setText(contact.getPhoneNumber());
            // Decodes the photo on each bind, on the calling thread; a null result falls back to
            // the default profile icon.
            Bitmap photo = openPhoto(contact.getPhotoId());
            if (photo != null) {
                holder.iv_photoid.setImageBitmap(photo);
            } else {
                holder.iv_photoid.setImageDrawable(getResources().getDrawable(R.drawable.ic_item_profile_medium));
            }
            return view;
        }

        private class ViewHolder {
            TextView tv_name;
            TextView tv_phonenumber;
            ImageView iv_photoid;
        }

        /**
         * Returns null when the contact has no photo stream.
         */
        private Bitmap openPhoto(long contactId) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(_context.getContentResolver(), contactUri);

            if (input != null) {
                return BitmapFactory.decodeStream(input);
            }

            return null;
        }

        /**
         * Rebuilds _searchResult from _origin on every call. Empty text restores the full list.
         * Otherwise a contact matches on a case-insensitive name substring or on a substring of
         * its formatted number, which includes dashes: "010-12" matches "010-1234-5678" but
         * "01012" does not.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            _searchResult.clear();
            if (charText.length() == 0) {
                _searchResult.addAll(_origin);
            } else {
                for (Contact contact : _origin) {
                    if (contact.getName().toLowerCase(Locale.getDefault()).contains(charText) ||
                            contact.getPhoneNumber().contains(charText)) {
                        _searchResult.add(contact);
                    }
                }
            }
            // Tells the ListView to redraw from the new _searchResult.
            notifyDataSetChanged();
        }
    }
}
