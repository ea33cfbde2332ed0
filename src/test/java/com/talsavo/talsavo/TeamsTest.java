/*
 * Runs end-to-end Robolectric tests of teams against the test backend. One test checks that a
 * created team becomes the account's current team and that a name already in use is refused. The
 * other takes a team through its page and management screens: banner upload, renaming, contact
 * details, an invitation picked from the device's contacts, member removal, the contact view and
 * deletion. Each child activity the app starts for a result is built from the recorded intent, and
 * its result is handed back to its parent by hand, because Robolectric records started activities
 * instead of running them.
 */
package com.talsavo.talsavo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.talsavo.talsavo.activities.DialogActivity;
import com.talsavo.talsavo.activities.MainActivity;
import com.talsavo.talsavo.activities.talks.ContactSetActivity;
import com.talsavo.talsavo.activities.talks.ContactViewActivity;
import com.talsavo.talsavo.activities.talks.TeamActivity;
import com.talsavo.talsavo.activities.talks.TeamInviteActivity;
import com.talsavo.talsavo.activities.talks.TeamManageActivity;
import com.talsavo.talsavo.models.Team;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.talsavo.talsavo.AppTestSupport.*;
import static com.talsavo.talsavo.TeamTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TeamsTest {
    @Test
    public void aNewTeamAppearsInTheDrawerAsCurrentAndATakenNameIsRefused() throws Exception {
        MainActivity main = signedInMain("Dr Lim");
        Team team = createTeam(main, "Cardio ward");
        // The new team becomes the account's current team: its id equals getTeam() on the account
        // user loader.
        assertEquals(team.id, app().getDataManager().getAccountUserLoader().getTeam());

        tapDrawer(main, main.getString(R.string.create_a_new_team));
        MyListsTest.answerName("Cardio ward");
        // A second team with the same name is refused with cant_create_team shown in a dialog, and
        // the team count stays at one.
        assertEquals(main.getString(R.string.cant_create_team), shadowOf(waitForDialog()).getMessage().toString());
        assertEquals(1, app().getDataManager().getTeamDataLoader().getTeams(null).size());
    }

    @Test
    public void aTeamIsManagedInvitedToAndDeletedByItsOwner() throws Exception {
        MainActivity main = signedInMain("Dr Song");
        long teamId = createTeam(main, "Skin clinic").id;
        TeamActivity page = openTeam(main, "Skin clinic");
        assertEquals("Skin clinic", ((TextView) page.findViewById(R.id.tv_team_name)).getText().toString());
        // Members load after the page opens, so the list is polled until the owner's name appears
        // in it.
        waitFor("the members", () -> titles((ListView) page.findViewById(R.id.team_member_list)).contains("Dr Song"));

        click(page, R.id.btn_team_manage);
        // btn_team_manage starts TeamManageActivity for a result, and this first instance is used
        // only to change the banner.
        ShadowActivity.IntentForResult bannerIntent = shadowOf(page).getNextStartedActivityForResult();
        TeamManageActivity banner = Robolectric.buildActivity(TeamManageActivity.class, bannerIntent.intent).setup().get();
        click(banner, R.id.btn_team_banner_change);
        ShadowActivity.IntentForResult pick = shadowOf(banner).getNextStartedActivityForResult();
        // A 1200 by 600 PNG is written into the cache so that the picker's answer can point at a
        // real file URI.
        File image = new File(app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked image comes back as RESULT_OK with the file URI as its data.
        shadowOf(banner).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // String.valueOf turns a banner that is still null into the text "null", so the check
        // stays false until the upload has set a files URL instead of throwing.
        waitFor("the uploaded banner", () -> String.valueOf(app().getDataManager().getTeamDataLoader().getTeam(teamId).banner)
                .startsWith("https://backend.example/api/v1/files/team-"));
        banner.finish();
        // Once the manage screen is finished, its result is handed to the page, which then shows
        // the uploaded banner.
        shadowOf(page).receiveResult(bannerIntent.intent, shadowOf(banner).getResultCode(), shadowOf(banner).getResultIntent());
        assertTrue(shownImage(page.findViewById(R.id.iv_team_banner)).startsWith("https://backend.example/api/v1/files/team-"));

        click(page, R.id.btn_team_manage);
        ShadowActivity.IntentForResult manageIntent = shadowOf(page).getNextStartedActivityForResult();
        // A fresh manage screen is used for the remaining steps.
        TeamManageActivity manage = Robolectric.buildActivity(TeamManageActivity.class, manageIntent.intent).setup().get();

        click(manage, R.id.btn_team_name_change);
        MyListsTest.answerName("Skin and allergy clinic");
        // The rename is checked through the PUT in the backend log here, and on the page only
        // after the manage screen's result comes back.
        waitFor("the new name", () -> backendLog().contains("PUT /api/v1/teams/"));

        click(manage, R.id.btn_team_contact);
        ShadowActivity.IntentForResult contactIntent = shadowOf(manage).getNextStartedActivityForResult();
        // The contact screen must be started with request code 2100.
        assertEquals(2100, contactIntent.requestCode);
        ContactSetActivity contact = Robolectric.buildActivity(ContactSetActivity.class, contactIntent.intent).setup().get();
        type(contact, R.id.contact_phone, "02-555-0100");
        type(contact, R.id.contact_address, "1 Main Street");
        type(contact, R.id.contact_latitude, "37.5");
        type(contact, R.id.contact_longitude, "127.0");
        type(contact, R.id.contact_zoom, "15");
        click(contact, R.id.contact_save);
        // Saving finishes the contact screen, and its result is then handed to the manage screen.
        waitFor("the saved contact", () -> contact.isFinishing());
        shadowOf(manage).receiveResult(contactIntent.intent, shadowOf(contact).getResultCode(), shadowOf(contact).getResultIntent());

        // The permission is granted and the stub Contacts provider is registered under the
        // contacts authority before the invite screen opens, so that the screen's contact list can
        // load the stub rows.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        click(manage, R.id.btn_team_add_member);
        ShadowActivity.IntentForResult inviteIntent = shadowOf(manage).getNextStartedActivityForResult();
        // The invite screen must be started with request code 1200.
        assertEquals(1200, inviteIntent.requestCode);
        TeamInviteActivity invite = Robolectric.buildActivity(TeamInviteActivity.class, inviteIntent.intent).setup().get();
        // With an empty number, send is refused with the enter-number toast and the screen stays
        // open.
        type(invite, R.id.team_invite_send_number, "");
        click(invite, R.id.team_invite_send_btn);
        assertEquals(invite.getString(R.string.toast_enter_phonenumber), ShadowToast.getTextOfLatestToast());
        ListView contacts = (ListView) invite.findViewById(R.id.list_contact);
        // Position 1 is the second stub row, whose number is written without dashes, and that
        // number fills the send field.
        contacts.performItemClick(null, 1, 0);
        assertEquals("0105550102", ((EditText) invite.findViewById(R.id.team_invite_send_number)).getText().toString());
        click(invite, R.id.team_invite_send_btn);
        waitFor("the invitation", () -> invite.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(invite.getString(R.string.toast_invitation_sent)));
        shadowOf(manage).receiveResult(inviteIntent.intent, shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());
        // After the invite result comes back, the member button shows the member count in
        // brackets, here one.
        assertEquals(manage.getString(R.string.manage_member) + " (1)",
                ((TextView) manage.findViewById(R.id.btn_team_manager_member)).getText().toString());

        click(manage, R.id.btn_team_manager_member);
        AlertDialog members = waitForDialog();
        // The first member in the dialog's list is checked and the choice confirmed, and the
        // further dialog is confirmed with ok before the DELETE is awaited in the log.
        members.getListView().setItemChecked(0, true);
        members.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ok();
        waitFor("the member removed", () -> backendLog().contains("DELETE /api/v1/teams/"));

        manage.finish();
        shadowOf(page).receiveResult(manageIntent.intent, shadowOf(manage).getResultCode(), shadowOf(manage).getResultIntent());
        // The page shows the new name only after the manage screen's result has been handed back
        // to it.
        assertEquals("Skin and allergy clinic", ((TextView) page.findViewById(R.id.tv_team_name)).getText().toString());

        click(page, R.id.btn_team_view_contact);
        // The contact view is started without a request code, so it is read with
        // getNextStartedActivity.
        ContactViewActivity view = Robolectric.buildActivity(ContactViewActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("02-555-0100", ((EditText) view.findViewById(R.id.mdn_edittext)).getText().toString());
        // The saved address is checked as the title of the map's first marker and the latitude as
        // the camera target, both read through field.
        GoogleMap map = field(view.getFragmentManager().findFragmentById(R.id.view_contact), "map");
        java.util.List<?> markers = field(map, "markers");
        assertEquals("1 Main Street", field(field(markers.get(0), "options"), "title"));
        assertEquals(37.5, ((com.google.android.gms.maps.model.LatLng) field(map, "target")).latitude, 0.001);

        // Leaving as owner deletes the team after confirmation; the page then finishes, and once
        // its result reaches MainActivity the renamed team is gone from the drawer.
        click(page, R.id.btn_team_leave);
        ok();
        waitFor("the team deleted", () -> page.isFinishing());
        closeTeamPage(main, page);
        assertFalse(drawerLabels(main).contains("Skin and allergy clinic"));
    }
}
