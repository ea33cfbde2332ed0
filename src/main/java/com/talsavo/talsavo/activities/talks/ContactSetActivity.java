/*
 * Form for a team's contact fields, filled from the parcelled "team" extra. Save reads the form
 * into the result of mTeam.clone and sends all seven contact fields by mask; Reset asks the team
 * loader to clear the contact. Both paths share resultListener, which puts the team the loader
 * returns under "team", sets RESULT_OK and closes.
 */
package com.talsavo.talsavo.activities.talks;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.models.Team;

import java.util.EnumSet;
import java.util.List;

/**
 * Edits or clears the contact of the team given in the extra "team"; returns RESULT_OK with the
 * updated team under "team".
 */
public class ContactSetActivity extends BaseActivity {
    private Team mTeam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_set);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The caller must pass "team"; getExtras returns null when the intent carries no extras.
        mTeam = getIntent().getExtras().getParcelable("team");
        getSupportActionBar().setTitle(getString(R.string.title_contact, mTeam.name));

        setText(R.id.contact_url, mTeam.url);
        setText(R.id.contact_phone, mTeam.phone_number);
        setText(R.id.contact_description, mTeam.description);
        setText(R.id.contact_address, mTeam.address);
        // Numbers are shown through String.valueOf, so a stored zero appears as 0.0.
        setText(R.id.contact_latitude, String.valueOf(mTeam.latitude));
        setText(R.id.contact_longitude, String.valueOf(mTeam.longitude));
        setText(R.id.contact_zoom, String.valueOf(mTeam.zoom));

        findViewById(R.id.contact_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.contact_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDataManager().getTeamDataLoader().resetTeamContact(mTeam, resultListener());
            }
        });
    }

    private void setText(int id, String text) {
        ((EditText) findViewById(id)).setText(text);
    }

    private String readText(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * Empty or unparsable input becomes 0 with no error shown, e.g. "12,5" or "" saves 0.0.
     */
    private float getNumber(int id) {
        try {
            return Float.parseFloat(readText(id));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void save() {
        // The form is written into the clone rather than mTeam, so mTeam keeps the values read
        // when the screen opened.
        Team team = mTeam.clone();
        team.url = readText(R.id.contact_url);
        team.phone_number = readText(R.id.contact_phone);
        team.description = readText(R.id.contact_description);
        team.address = readText(R.id.contact_address);
        team.latitude = getNumber(R.id.contact_latitude);
        team.longitude = getNumber(R.id.contact_longitude);
        team.zoom = getNumber(R.id.contact_zoom);
        // Every contact field is in the mask, so an emptied text field is sent as empty rather
        // than left out.
        getDataManager().getTeamDataLoader().updateTeamContact(team,
                EnumSet.of(Team.Mask.URL, Team.Mask.PHONE_NUMBER, Team.Mask.DESCRIPTION, Team.Mask.ADDRESS,
                        Team.Mask.LATITUDE, Team.Mask.LONGITUDE, Team.Mask.ZOOM),
                resultListener());
    }

    private DataLoader.Listener<Team> resultListener() {
        return new DataLoader.Listener<Team>() {
            @Override
            public void onDataLoaded(Team team) {
                // The team handed back is the one the loader delivers, not the local clone.
                Intent intent = new Intent();
                intent.putExtra("team", team);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onListDataLoaded(List<Team> data) {
            }
        };
    }
}
