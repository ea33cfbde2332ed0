/*
 * Robolectric tests of sending videos to patients and of the talks that follow. Videos go out
 * through VideoRxActivity, opened from the main list, a video detail or a patient's postings;
 * rxScreen and startedForResult take that launch from Robolectric's queue, and rxIntent keeps it
 * so the result can be passed back to the caller. Team credit is read from the send screen, the
 * talks list shows patients, postings, texts and comments, and push messages are run through
 * GcmIntentService and checked against the notification preferences.
 */
package com.talsavo.talsavo;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talsavo.talsavo.activities.DialogActivity;
import com.talsavo.talsavo.activities.MainActivity;
import com.talsavo.talsavo.activities.settings.ChargeActivity;
import com.talsavo.talsavo.activities.talks.TalkCommentActivity;
import com.talsavo.talsavo.activities.talks.TalkPostingActivity;
import com.talsavo.talsavo.activities.talks.TalkSendTextActivity;
import com.talsavo.talsavo.activities.talks.TalkSendVideoRxActivity;
import com.talsavo.talsavo.activities.videos.VideoDetailActivity;
import com.talsavo.talsavo.activities.videos.VideoRxActivity;
import com.talsavo.talsavo.fragments.talks.TalkFragment;
import com.talsavo.talsavo.gcm.GcmIntentService;
import com.talsavo.talsavo.models.Inbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.talsavo.talsavo.AppTestSupport.*;
import static com.talsavo.talsavo.TeamTestSupport.*;
import static com.talsavo.talsavo.VideosTest.openDetail;
import static com.talsavo.talsavo.VideosTest.recommended;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TalksTest {
    /** The send screen that the activity opened, once the teams' credit has arrived. */
    static VideoRxActivity rxScreen(android.app.Activity from) {
        // The send screen is always started for a result, and the check requires request code
        // 1500.
        ShadowActivity.IntentForResult started = startedForResult(from, VideoRxActivity.class);
        assertEquals(1500, started.requestCode);
        // Kept so a test can pass the send screen's result back to the activity that started it.
        rxIntent = started.intent;
        VideoRxActivity rx = Robolectric.buildActivity(VideoRxActivity.class, started.intent).setup().get();
        // The send button is enabled only after the teams' credit has loaded, so the screen
        // returns ready to send.
        waitFor("the teams' credit", () -> rx.findViewById(R.id.rx_send_btn).isEnabled());
        return rx;
    }

    /**
     * The Intent of the last send screen opened by rxScreen; each call replaces it.
     */
    static Intent rxIntent;

    /** The next activity started for a result that is of this class (Robolectric keeps one queue). */
    static ShadowActivity.IntentForResult startedForResult(android.app.Activity from, Class<?> cls) {
        // Starts of other classes taken from the queue along the way are dropped, so a later
        // lookup cannot find them.
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && cls.getName().equals(next.intent.getComponent().getClassName()))
                return next;
        }
        // The queue ran out without a start of the requested class.
        throw new AssertionError("nothing started of " + cls);
    }

    /** The credit of the first team, as the send screen received it. */
    static int rxTeams(VideoRxActivity rx) throws Exception {
        // Reads the send screen's private team credit list; the first entry is the team the tests
        // use.
        java.util.List<com.talsavo.talsavo.models.Credit> credits = field(rx, "mTeamCredit");
        return credits.get(0).credit;
    }

    @Test
    public void videosAreSentToAPatientByTheTeamAndCostItsCredit() throws Exception {
        MainActivity main = signedInMain("Dr Rx");
        createTeam(main, "Rx team");
        MyListsTest.checkVideo(recommended(main), "Asthma inhalers");
        shadowOf(main).clickMenuItem(R.id.action_send_via_sms);
        VideoRxActivity rx = rxScreen(main);
        // The country code field starts as "1".
        assertEquals("1", ((EditText) rx.findViewById(R.id.rx_send_country)).getText().toString());
        type(rx, R.id.rx_send_number, "0105557777");
        click(rx, R.id.rx_send_btn);
        waitFor("the sent videos", () -> rx.isFinishing());
        // Waits until the screen finishes after sending, then checks that the latest toast begins
        // with the sent message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(rx.getString(R.string.toast_video_rx_sent)));
        // Passes the send screen's result back to the main screen by hand, which empties the
        // bucket of checked videos.
        shadowOf(main).receiveResult(rxIntent, shadowOf(rx).getResultCode(), shadowOf(rx).getResultIntent());
        assertEquals(0, main.getBucketVideos().size());

        VideoDetailActivity detail = openDetail(main, "Healthy sleep");
        shadowOf(detail).clickMenuItem(R.id.action_send_via_sms);
        VideoRxActivity cross = rxScreen(detail);
        // The team has 9 credits before the cross-country send.
        assertEquals(9, rxTeams(cross));
        type(cross, R.id.rx_send_country, "82");
        type(cross, R.id.rx_send_number, "0105558888");
        click(cross, R.id.rx_send_btn);
        // A send to country code 82 asks for one confirmation before it goes out.
        ok();
        waitFor("the cross-country send", () -> cross.isFinishing());

        shadowOf(detail).clickMenuItem(R.id.action_send_via_sms);
        VideoRxActivity poor = rxScreen(detail);
        // After that send the credit is 4, so the cross-country send cost 5 in this setup.
        assertEquals(4, rxTeams(poor));
        type(poor, R.id.rx_send_country, "82");
        type(poor, R.id.rx_send_number, "0105558888");
        click(poor, R.id.rx_send_btn);
        ok();
        AlertDialog insufficient = waitForDialog();
        assertEquals(poor.getString(R.string.dialog_insufficient_credit_message), shadowOf(insufficient).getMessage().toString());
        // With too little credit the dialog's negative button opens the credit screen under
        // request code 1900.
        insufficient.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowActivity.IntentForResult charge = startedForResult(poor, ChargeActivity.class);
        assertEquals(1900, charge.requestCode);

        shadowOf(detail).clickMenuItem(R.id.action_send_via_email);
        VideoRxActivity mail = rxScreen(detail);
        type(mail, R.id.rx_send_address, "not-an-address");
        click(mail, R.id.rx_send_btn);
        // An invalid address is rejected on the screen, before anything is sent.
        assertEquals(mail.getString(R.string.error_invalid_email),
                ((EditText) mail.findViewById(R.id.rx_send_address)).getError().toString());
    }

    @Test
    public void aProtectedTeamGivesThePatientAPasscodeAndNoTeamOffersToMakeOne() throws Exception {
        MainActivity main = signedInMain("Dr Guard");
        VideoDetailActivity lonely = openDetail(main, "Healthy sleep");
        shadowOf(lonely).clickMenuItem(R.id.action_send_via_sms);
        // With no team yet, the send action shows no_team_message instead of the send screen.
        assertEquals(lonely.getString(R.string.no_team_message), shadowOf(waitForDialog()).getMessage().toString());

        createTeam(main, "Guarded");
        com.talsavo.talsavo.activities.talks.TeamActivity page = openTeam(main, "Guarded");
        click(page, R.id.btn_team_manage);
        com.talsavo.talsavo.activities.talks.TeamManageActivity manage = Robolectric.buildActivity(
                com.talsavo.talsavo.activities.talks.TeamManageActivity.class,
                shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
        View description = manage.findViewById(R.id.view_protect_rx_desc);
        // The protection description is hidden until the switch is turned on.
        assertEquals(View.GONE, description.getVisibility());
        ((android.widget.Switch) manage.findViewById(R.id.switch_protect_rx)).setChecked(true);
        assertEquals(View.VISIBLE, description.getVisibility());
        manage.finish();
        // Finishing the manage screen saves the team options, and the backend log confirms the
        // request.
        waitFor("the protected team", () -> backendLog().contains("?mask=options -> 200"));

        VideoDetailActivity detail = openDetail(main, "Healthy sleep");
        shadowOf(detail).clickMenuItem(R.id.action_send_via_email);
        VideoRxActivity rx = rxScreen(detail);
        type(rx, R.id.rx_send_address, "patient@mail.example");
        click(rx, R.id.rx_send_btn);
        AlertDialog passcode = waitForDialog();
        String code = ((TextView) passcode.findViewById(R.id.rx_passcode)).getText().toString();
        // For a protected team, sending shows the patient's passcode, which must be exactly four
        // digits.
        assertTrue(code, code.matches("\\d{4}"));
    }

    @Test
    public void talksListPatientsTheirPostingsTextsAndComments() throws Exception {
        String patientNumber = uniqueNumber();
        // Registers the patient on the server, then clears the device so the doctor signs in
        // fresh.
        signUpMain("Patient Pat", uniqueEmail(), patientNumber);
        userInfo().edit().clear().commit();
        restartApp();
        MainActivity main = signedInMain("Dr Talk");
        createTeam(main, "Talk team");
        MyListsTest.checkVideo(recommended(main), "Diabetes and diet");
        shadowOf(main).clickMenuItem(R.id.action_send_via_sms);
        VideoRxActivity rx = rxScreen(main);
        // Sending to the registered patient's number is what gives the doctor a talk with that
        // patient.
        type(rx, R.id.rx_send_number, patientNumber);
        click(rx, R.id.rx_send_btn);
        waitFor("the sent videos", () -> rx.isFinishing());

        // The third drawer entry opens the talks page.
        tapDrawer(main, main.getResources().getStringArray(R.array.drawer_menu_array)[2]);
        TalkFragment talks = (TalkFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView patients = (ListView) talks.getView().findViewById(R.id.talk_patient_listview);
        waitFor("the patient", () -> patients.getAdapter().getCount() == 1);
        Inbox latest = (Inbox) patients.getAdapter().getItem(0);
        // The patient's row holds the number the videos were sent to.
        assertEquals(patientNumber, latest.patient_mdn);

        patients.performItemClick(null, 0, 0);
        TalkPostingActivity postings = Robolectric.buildActivity(TalkPostingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView postingList = (ListView) postings.findViewById(R.id.talk_posting_listview);
        // The talk holds one posting, the sent video, shown by its title.
        assertEquals(1, postingList.getAdapter().getCount());
        assertEquals("Diabetes and diet", ((TextView) postingList.getAdapter().getView(0, null, postingList)
                .findViewById(R.id.tv_posting_content)).getText().toString());

        shadowOf(postings).clickMenuItem(R.id.action_send_text);
        TalkSendTextActivity text = Robolectric.buildActivity(TalkSendTextActivity.class,
                shadowOf(postings).getNextStartedActivityForResult().intent).setup().get();
        type(text, R.id.et_talk_send_text, "Please watch it before Monday.");
        shadowOf(text).clickMenuItem(R.id.action_send_text_accept);
        waitFor("the sent text", () -> text.isFinishing());
        // Reopening the postings screen reloads the list; the new text is at position 0, ahead of
        // the video posting.
        TalkPostingActivity reopened = Robolectric.buildActivity(TalkPostingActivity.class, postings.getIntent()).setup().get();
        ListView again = (ListView) reopened.findViewById(R.id.talk_posting_listview);
        assertEquals("Please watch it before Monday.", ((TextView) again.getAdapter().getView(0, null, again)
                .findViewById(R.id.tv_posting_content)).getText().toString());

        again.performItemClick(null, 0, 0);
        TalkCommentActivity comments = Robolectric.buildActivity(TalkCommentActivity.class,
                shadowOf(reopened).getNextStartedActivityForResult().intent).setup().get();
        click(comments, R.id.btn_comment_posting_send);
        // An empty comment is refused with a toast and sends nothing.
        assertEquals(comments.getString(R.string.toast_comment_empty_input), ShadowToast.getTextOfLatestToast());
        type(comments, R.id.et_comment_posting_comment, "Seen, thanks");
        click(comments, R.id.btn_comment_posting_send);
        ListView commentList = (ListView) comments.findViewById(R.id.talk_comment_listview);
        waitFor("the comment", () -> commentList.getAdapter().getCount() == 1);
        // The comment is posted to the message's comments endpoint and accepted with status 200.
        assertTrue(backendLog().matches("(?s).*POST /api/v1/messages/\\d+/comments -> 200.*"));

        shadowOf(reopened).clickMenuItem(R.id.action_send_videos);
        TalkSendVideoRxActivity pick = Robolectric.buildActivity(TalkSendVideoRxActivity.class,
                shadowOf(reopened).getNextStartedActivity()).setup().get();
        android.widget.ExpandableListView featured = (android.widget.ExpandableListView)
                pick.findViewById(R.id.video_listview_expandable);
        // Finds the row of the video in the first group of the expandable list and checks its box
        // through the child view.
        int row = VideosTest.children(featured, 0).indexOf("Healthy sleep");
        ((android.widget.CheckBox) featured.getExpandableListAdapter().getChildView(0, row, false, null, featured)
                .findViewById(R.id.video_check)).setChecked(true);
        shadowOf(pick).clickMenuItem(R.id.action_send_via_sms);
        VideoRxActivity fixed = rxScreen(pick);
        EditText number = (EditText) fixed.findViewById(R.id.rx_send_number);
        // Sent from a talk, the send screen fills in the patient's number and disables the field
        // so it cannot change.
        assertEquals(patientNumber, number.getText().toString());
        assertTrue(!number.isEnabled());
        click(fixed, R.id.rx_send_btn);
        waitFor("the videos sent to the patient", () -> fixed.isFinishing());

        // The device already holds what it sent: after a restart each posting shows once.
        restartApp();
        // Waits for the inbox to reload after the restart before the postings are read.
        waitForInbox();
        TalkPostingActivity restarted = Robolectric.buildActivity(TalkPostingActivity.class, postings.getIntent()).setup().get();
        // The three postings are the first video send, the text, and the second video send.
        assertEquals(3, ((ListView) restarted.findViewById(R.id.talk_posting_listview)).getAdapter().getCount());
    }

    /**
     * Builds an Intent shaped like a GCM delivery with the given types value and fixed team,
     * inviter and sender names.
     */
    static Intent push(String types) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.talsavo.talsavo")
                .putExtra("message_type", "gcm").putExtra("types", types).putExtra("team", "Ward 7")
                .putExtra("inviter", "Dr Invite").putExtra("sender", "Dr Send");
    }

    /** Runs the service that the GCM receiver handed the message to. */
    static void deliverPush(Intent message) {
        // The broadcast reaches the app's receiver, which starts the GCM service.
        app().sendBroadcast(message);
        idle();
        Intent service = shadowOf(app()).getNextStartedService();
        // The first started service must be GcmIntentService.
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // Runs the service's handling synchronously, so its notifications exist when this returns.
        Robolectric.buildIntentService(GcmIntentService.class, service).handleIntent();
    }

    @Test
    public void aPushMessageIsNotifiedAsThePreferencesSayAndOpensTheInvitations() throws Exception {
        String memberEmail = uniqueEmail();
        String memberNumber = uniqueNumber();
        // Registers the member who will be invited, then clears the device so the owner can sign
        // up.
        signUpMain("Dr Push", memberEmail, memberNumber);
        userInfo().edit().clear().commit();
        restartApp();
        MainActivity owner = signUpMain("Dr Invite", uniqueEmail(), uniqueNumber());
        createTeam(owner, "Ward 7");
        InvitationsTest.invite(owner, "Ward 7", memberNumber);
        // The invitation reaches this device at log-in, before the main screen could show it.
        logInIntent(memberEmail);
        // Waits until the inbox has loaded the invitation.
        waitForInbox();

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        deliverPush(push("32784"));
        // The types value "32784" posts notification 1 with the invitation text built from the
        // inviter and team extras.
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals(app().getString(R.string.notification_invitation, "Dr Invite", "Ward 7"),
                shadowOf(shown).getContentText().toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping the notification opens DialogActivity, which shows the invitation and stays open
        // until it is answered.
        assertEquals(DialogActivity.class.getName(), tap.getComponent().getClassName());
        DialogActivity dialogs = Robolectric.buildActivity(DialogActivity.class, tap).setup().get();
        AlertDialog invitation = waitForDialog();
        assertEquals(app().getString(R.string.dialog_team_invitation_title), shadowOf(invitation).getTitle().toString());
        assertTrue(!dialogs.isFinishing());
        invitation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting finishes the dialog screen once the answer has been handled.
        waitFor("the answered invitation", () -> dialogs.isFinishing());

        // Cleared so that any new notification 1 below is certain to be new.
        notifications.cancelAll();
        deliverPush(push("4112").putExtra("message_type", "send_error"));
        // A message with message_type "send_error" posts no notification.
        assertNull(shadowOf(notifications).getNotification(1));
        // With the notifications preference off, an ordinary push posts no notification either.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.key_notifications), false).commit();
        deliverPush(push("4112"));
        assertNull(shadowOf(notifications).getNotification(1));
    }
}
