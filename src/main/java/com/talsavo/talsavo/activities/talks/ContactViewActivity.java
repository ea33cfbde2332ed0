/*
 * Shows a team's contact details and location. onCreate reads the Team parcel stored under "team",
 * titles the action bar with the team name, and fills the URL, phone and description fields only
 * when each value is non-empty. It then asks the map fragment for its map, which arrives later in
 * onMapReady. That callback reads mTeam, so onCreate must have set it first. createBundle builds
 * the extras a caller passes when starting this screen.
 */
package com.talsavo.talsavo.activities.talks;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.models.Team;
import com.talsavo.talsavo.models.TeamMember;
import com.talsavo.libs.Util;

import java.util.ArrayList;
import java.util.List;

public class ContactViewActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Set once in onCreate from the "team" extra and read again when the map becomes ready.
     */
    private Team mTeam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_view);

        // The intent must carry extras with a Team under "team", as written by createBundle; every
        // field below is read from it with no null check.
        mTeam = getIntent().getExtras().getParcelable("team");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title resource is passed to Util.format together with the team name.
        actionBar.setTitle(Util.format(getResources().getString(R.string.title_contact), mTeam.name));

        // Null or empty values are skipped, so each field keeps whatever its layout defines.
        if(!TextUtils.isEmpty(mTeam.url)) {
            EditText edittext = (EditText) findViewById(R.id.uri_edittext);
            edittext.setText(mTeam.url);
        }

        if(!TextUtils.isEmpty(mTeam.phone_number)) {
            EditText editMsisdn = (EditText) findViewById(R.id.mdn_edittext);
            editMsisdn.setText(mTeam.phone_number);
        }

        if(!TextUtils.isEmpty(mTeam.description)) {
            EditText edittext = (EditText) findViewById(R.id.desc_edittext);
            edittext.setText(mTeam.description);
        }

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.view_contact);
        // This activity is the callback, so onMapReady runs once the map has loaded.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // With an address, the map centres on the team's stored coordinates and zoom. Without one,
        // it falls back to the device's last known location. The device's location is used only
        // while the app holds the location permission.
        boolean located = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if(!TextUtils.isEmpty(mTeam.address)) {
            LatLng loc = new LatLng(mTeam.latitude, mTeam.longitude);
            // The my-location layer follows the permission check made above; no permission is
            // requested here.
            map.setMyLocationEnabled(located);
            map.getUiSettings().setZoomControlsEnabled(true);
            // The zoom comes from the team, so the map opens at the stored framing rather than at
            // a fixed level.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, mTeam.zoom));
            Marker marker = map.addMarker(new MarkerOptions().title(mTeam.address).position(loc));
            // Opening the info window at once shows the address title without a tap.
            marker.showInfoWindow();

        } else if (located) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // enabledOnly is false, so a disabled provider may be picked; its last fix can then be
            // null, and the check below leaves the camera untouched in that case.
            String provider = locationManager.getBestProvider(new Criteria(), false);
            Location location = locationManager.getLastKnownLocation(provider);

            if (location != null) {
                map.moveCamera(CameraUpdateFactory.newLatLng(
                        new LatLng(location.getLatitude(),
                                location.getLongitude())));
                // The camera jumps to the centre first and then animates to a fixed zoom of 12.
                map.animateCamera(CameraUpdateFactory.zoomTo(12f));
            }
        }
    }

    /**
     * members must be an ArrayList at runtime, because it is cast before being stored under
     * "team_members".
     */
    public static Bundle createBundle(Team team, List<TeamMember> members) {
        Bundle args = new Bundle();
        args.putParcelable("team", team);
        args.putParcelableArrayList("team_members", (ArrayList<? extends Parcelable>) members);
        return args;
    }
}
