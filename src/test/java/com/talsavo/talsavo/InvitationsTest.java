/*
 * Tests team invitations end to end: an owner account signs up, creates teams and invites a phone
 * number through the team's manage and invite screens, then the invited account starts and answers
 * each invitation in the dialog screen that MainActivity opens for a result. invitationScreen
 * keeps the started intent in the shared dialogIntent so a test can hand the dialog screen's
 * result back to MainActivity. Each test then checks the request log for the membership PUT or
 * DELETE, the drawer's team names, and that a later start keeps no answered invitation in the
 * local inbox.
 */
package com.talsavo.talsavo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.talsavo.talsavo.activities.DialogActivity;
import com.talsavo.talsavo.activities.MainActivity;
import com.talsavo.talsavo.activities.provision.ProvisionActivity;
import com.talsavo.talsavo.activities.talks.TeamActivity;
import com.talsavo.talsavo.activities.talks.TeamInviteActivity;
import com.talsavo.talsavo.activities.talks.TeamManageActivity;
import com.talsavo.talsavo.models.TeamMember;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.talsavo.talsavo.AppTestSupport.*;
import static com.talsavo.talsavo.TeamTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvitationsTest {
    /** The owner invites a number from the team's manage screen. */
    static TeamManageActivity invite(MainActivity main, String team, String number) {
        // Waits for the members of the team the account loader reports as current before the
        // manage screen opens.
        TeamActivity page = openTeam(main, team);
        waitFor("the members", () -> app().getDataManager().getTeamMemberDataLoader().getTeamMembers(
                app().getDataManager().getAccountUserLoader().getTeam(), null) != null);
        click(page, R.id.btn_team_manage);
        // The manage button starts TeamManageActivity for a result; its intent is replayed into a
        // built activity.
        ShadowActivity.IntentForResult manageIntent = shadowOf(page).getNextStartedActivityForResult();
        TeamManageActivity manage = Robolectric.buildActivity(TeamManageActivity.class, manageIntent.intent).setup().get();
        // The invite screen reads the phone's contacts, so the permission is granted and the
        // test's Contacts provider registered under the contacts authority before it opens.
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
        click(manage, R.id.btn_team_add_member);
        TeamInviteActivity invite = Robolectric.buildActivity(TeamInviteActivity.class,
                shadowOf(manage).getNextStartedActivityForResult().intent).setup().get();
        type(invite, R.id.team_invite_send_number, number);
        click(invite, R.id.team_invite_send_btn);
        // The invite screen finishing is the only sign of a sent invitation that this waits on.
        waitFor("the invitation", () -> invite.isFinishing());
        return manage;
    }

    /** MainActivity's start shows the dialog screen; returns it with its dialog open. */
    static DialogActivity invitationScreen(MainActivity main) {
        // The one-element array lets the lambda keep what it finds; each poll takes the next
        // started activity, so others are skipped until one with request code 2000 appears.
        ShadowActivity.IntentForResult[] shown = new ShadowActivity.IntentForResult[1];
        waitFor("the invitation screen", () -> {
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            if (next != null && next.requestCode == 2000)
                shown[0] = next;
            return shown[0] != null;
        });
        DialogActivity dialogs = Robolectric.buildActivity(DialogActivity.class, shown[0].intent).setup().get();
        // Kept for receiveResult, which must be given the intent the screen was started with.
        dialogIntent = shown[0].intent;
        return dialogs;
    }

    /**
     * Static and shared by both tests; each sets it afresh through invitationScreen.
     */
    static Intent dialogIntent;

    @Test
    public void anInvitedAccountAcceptsOnItsNextStartAndIsThenMadeManager() throws Exception {
        String memberEmail = uniqueEmail();
        String memberNumber = uniqueNumber();
        signUpMain("Dr Member", memberEmail, memberNumber);
        // Clearing UserInfo and restarting the app makes the next sign-up a second account instead
        // of the member's session.
        userInfo().edit().clear().commit();
        restartApp();
        String ownerEmail = uniqueEmail();
        MainActivity owner = signUpMain("Dr Owner", ownerEmail, uniqueNumber());
        createTeam(owner, "Ortho team");
        createTeam(owner, "Spine team");
        invite(owner, "Ortho team", memberNumber);
        invite(owner, "Spine team", memberNumber);

        MainActivity member = logIn(memberEmail);
        DialogActivity dialogs = invitationScreen(member);
        // The dialog waited for is the Spine team one, the later of the two invitations.
        AlertDialog declined = waitForDialog();
        assertEquals(member.getString(R.string.dialog_team_invitation_message, "Dr Owner", "Spine team"),
                shadowOf(declined).getMessage().toString());
        declined.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // After the decline, the second-last dialog shown is the Ortho team invitation, so it was
        // opened before the Spine one.
        AlertDialog invitation = (AlertDialog) shown.get(shown.size() - 2);
        assertEquals(member.getString(R.string.dialog_team_invitation_message, "Dr Owner", "Ortho team"),
                shadowOf(invitation).getMessage().toString());
        invitation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the answers", () -> dialogs.isFinishing());
        // (?s) lets .* cross line breaks, so the PUT may stand anywhere in the log written since
        // this test's app started.
        assertTrue(backendLog().matches("(?s).*PUT /api/v1/teams/\\d+/members/\\d+ -> 200.*"));
        // The result goes back with the intent the dialog screen was started with, before the
        // drawer is read.
        shadowOf(member).receiveResult(dialogIntent, shadowOf(dialogs).getResultCode(), null);
        assertTrue(drawerLabels(member).contains("Ortho team"));
        assertFalse(drawerLabels(member).contains("Spine team"));

        // A fresh install, cleared as the app clears its data, is offered neither answered invitation.
        // Only what this start opens counts: the member's start may have queued the invitation screen twice.
        shadowOf(app()).clearNextStartedActivities();
        app().getDataManager().getDeviceLoader().clearUserInfo(app());
        MainActivity fresh = logIn(memberEmail);
        waitForInbox();
        assertTrue(app().getDataManager().getInboxDataLoader().getInboxInvitationLocal().isEmpty());
        // Drains every activity this start opened; none may be the dialog screen.
        for (Intent next; (next = shadowOf(fresh).getNextStartedActivity()) != null; )
            assertNotEquals(DialogActivity.class.getName(), next.getComponent().getClassName());

        MainActivity again = logIn(ownerEmail);
        TeamActivity page = openTeam(again, "Ortho team");
        click(page, R.id.btn_team_manage);
        TeamManageActivity manage = Robolectric.buildActivity(TeamManageActivity.class,
                shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
        click(manage, R.id.btn_team_assign_new_manager);
        AlertDialog candidates = waitForDialog();
        // The first candidate is checked; the test expects it to be the invited member.
        candidates.getListView().setItemChecked(0, true);
        candidates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ok();
        // The owner's account id, signed in at this point, whose manager role the wait below
        // expects to end.
        long me = app().getDataManager().getAccountUserLoader().getAccountId();
        waitFor("the new manager", () -> {
            for (TeamMember m : app().getDataManager().getTeamMemberDataLoader().getTeamMembers(app().getDataManager().getAccountUserLoader().getTeam(), null)) {
                // Only the owner's row decides; while it is absent the wait goes on.
                if (m.account == me)
                    return !m.isManager();
            }
            return false;
        });
        // The member made manager is stored as manager for the next start.
        waitFor("the manage screen closed", () -> manage.isFinishing());
        long team = app().getDataManager().getAccountUserLoader().getTeam();
        // The team id is read before the restart, which builds the DataManager again, so the
        // member list read next is the stored one.
        restartApp();
        assertTrue(app().getDataManager().getTeamMemberDataLoader().getTeamMembers(team, null).stream()
                .anyMatch(m -> m.account != me && m.isManager()));
    }

    @Test
    public void aNewRegistrationIsOfferedTheTeamsThatInvitedItsNumberAndCanDecline() throws Exception {
        // Invites a number that has no account yet, registers it on the same app, and declines the
        // offer shown after sign-up.
        MainActivity owner = signedInMain("Dr Host");
        createTeam(owner, "Eye clinic");
        String number = uniqueNumber();
        invite(owner, "Eye clinic", number);

        userInfo().edit().clear().commit();
        restartApp();
        ProvisionActivity provision = startProvision();
        // Null e-mail and password leave the e-mail screen out of this sign-up.
        Intent intent = signUpWith(provision, requestCode(provision, number), "Dr Guest", null, null);
        MainActivity guest = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        DialogActivity dialogs = invitationScreen(guest);
        AlertDialog invitation = waitForDialog();
        // The no-account message carries only the team name.
        assertEquals(guest.getString(R.string.dialog_team_invitation_message_no_account, "Eye clinic"),
                shadowOf(invitation).getMessage().toString());
        invitation.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the refusal", () -> dialogs.isFinishing());
        assertTrue(backendLog().matches("(?s).*DELETE /api/v1/teams/\\d+/members/\\d+ -> 200.*"));
        shadowOf(guest).receiveResult(dialogIntent, shadowOf(dialogs).getResultCode(), null);
        assertFalse(drawerLabels(guest).contains("Eye clinic"));

        // The answered invitation is not handed to this device again at the next start.
        restartApp();
        waitForInbox();
        assertTrue(app().getDataManager().getInboxDataLoader().getInboxInvitationLocal().isEmpty());
    }
}
