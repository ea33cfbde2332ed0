/*
 * Robolectric tests that drive the settings list of the main screen and the screens it opens:
 * profile, e-mail, devices, downloads, video languages, passcode, tutorial, credit and about. Each
 * test signs in or signs up through helpers, taps a settings row with openSettings or settingsRow,
 * builds the started activity from the captured Intent, and checks widgets, the stored userInfo
 * values and the backend log. Most steps that reach the backend are followed by waitFor, so they
 * block until the expected state appears.
 */
package com.talsavo.talsavo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talsavo.talsavo.activities.GoPasscodeActivity;
import com.talsavo.talsavo.activities.MainActivity;
import com.talsavo.talsavo.activities.provision.ProvisionActivity;
import com.talsavo.talsavo.activities.settings.AboutActivity;
import com.talsavo.talsavo.activities.settings.ChargeActivity;
import com.talsavo.talsavo.activities.settings.DownloadsActivity;
import com.talsavo.talsavo.activities.settings.EmailActivity;
import com.talsavo.talsavo.activities.settings.MultiLoginActivity;
import com.talsavo.talsavo.activities.settings.ProfileActivity;
import com.talsavo.talsavo.activities.settings.TutorialActivity;
import com.talsavo.talsavo.activities.settings.VideoLanguagesActivity;
import com.talsavo.talsavo.activities.videos.VideoDetailActivity;
import com.talsavo.talsavo.activities.videos.VideoRxActivity;
import com.talsavo.talsavo.fragments.settings.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

import static com.talsavo.talsavo.AppTestSupport.*;
import static com.talsavo.talsavo.TeamTestSupport.*;
import static com.talsavo.talsavo.VideosTest.openDetail;
import static com.talsavo.talsavo.VideosTest.recommended;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Row positions in the settings ListView, passed as the position argument of performItemClick;
     * position 8 has no constant here.
     */
    static final int PROFILE = 0, EMAIL = 1, DEVICES = 2, DOWNLOADS = 3, LANGUAGES = 4, PASSCODE = 5,
            SEND_OPTION = 6, NOTIFICATIONS = 7, TUTORIAL = 9, CHARGE = 10, ABOUT = 11;

    /**
     * Opens the settings page through the fourth drawer entry and returns its root view, which the
     * cast requires to be a ListView; a different fragment in content_frame makes the cast throw.
     */
    static ListView openSettings(MainActivity main) {
        tapDrawer(main, main.getResources().getStringArray(R.array.drawer_menu_array)[3]);
        SettingFragment settings = (SettingFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return (ListView) settings.getView();
    }

    /** Taps a settings row and returns the screen it starts. */
    static Intent settingsRow(MainActivity main, int row) {
        // The clicked view is null and the id is 0, so only the position selects the row.
        openSettings(main).performItemClick(null, row, 0);
        idle();
        // Removes the started Intent from Robolectric's queue; null comes back when the row
        // started nothing, and started() then throws.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Reads the target class name of an explicit Intent; an Intent without a component makes this
     * throw.
     */
    static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void settingsReachEachScreenAndStoreTheOptions() throws Exception {
        MainActivity main = signedInMain("Dr Set");
        assertEquals(ProfileActivity.class.getName(), started(settingsRow(main, PROFILE)));
        assertEquals(EmailActivity.class.getName(), started(settingsRow(main, EMAIL)));
        assertEquals(DownloadsActivity.class.getName(), started(settingsRow(main, DOWNLOADS)));
        assertEquals(VideoLanguagesActivity.class.getName(), started(settingsRow(main, LANGUAGES)));
        assertEquals(GoPasscodeActivity.class.getName(), started(settingsRow(main, PASSCODE)));
        assertEquals(TutorialActivity.class.getName(), started(settingsRow(main, TUTORIAL)));
        assertEquals(ChargeActivity.class.getName(), started(settingsRow(main, CHARGE)));
        Intent about = settingsRow(main, ABOUT);
        // setup() runs the About screen through its lifecycle so the version text is filled in
        // before it is read.
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) aboutScreen.findViewById(R.id.about_version)).getText().toString());
        aboutScreen.finish();
        // Finishing the About screen directly must not report RESULT_OK.
        assertNotEquals(Activity.RESULT_OK, shadowOf(aboutScreen).getResultCode());

        // The devices row is not checked with settingsRow: the screen is awaited with peek, which
        // leaves the Intent in the queue.
        openSettings(main).performItemClick(null, DEVICES, 0);
        waitFor("the device list", () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && started(next).equals(MultiLoginActivity.class.getName());
        });

        openSettings(main).performItemClick(null, NOTIFICATIONS, 0);
        AlertDialog switches = waitForDialog();
        // Clicks the second entry of the notification switches dialog, which must turn the preview
        // preference off; the read defaults to true, so a missing key also fails.
        switches.getListView().performItemClick(null, 1, 1);
        idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app())
                .getBoolean(app().getString(R.string.notifications_preview), true));

        // A team is created before the send option is chosen.
        createTeam(main, "Mail team");
        openSettings(main).performItemClick(null, SEND_OPTION, 0);
        // Picking the third entry stores send option 2 both in the data manager and in userInfo
        // under "sendOption".
        waitForDialog().getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(2, app().getDataManager().getSendOption());
        assertEquals(2, userInfo().getInt("sendOption", 0));
        // The second drawer entry leads to the video list, where openDetail finds the video by
        // title.
        tapDrawer(main, main.getResources().getStringArray(R.array.drawer_menu_array)[1]);
        VideoDetailActivity detail = openDetail(main, "Healthy sleep");
        shadowOf(detail).clickMenuItem(R.id.action_send);
        // startedForResult skips other queued starts and returns the VideoRxActivity launch.
        Intent rx = TalksTest.startedForResult(detail, VideoRxActivity.class).intent;
        // With send option 2, the plain send action opens the send screen in e-mail mode, carried
        // as the action_send_via_email id in the "action" extra.
        assertEquals(R.id.action_send_via_email, rx.getIntExtra("action", 0));
    }

    @Test
    public void theProfileKeepsTheLicenceCheckAndSavesOnTheServer() throws Exception {
        MainActivity main = signedInMain("Dr Before");
        // The "Warning" extra makes the profile screen show its licence warning.
        Intent intent = settingsRow(main, PROFILE).putExtra("Warning", true);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        assertEquals(android.view.View.VISIBLE, profile.findViewById(R.id.profile_warning).getVisibility());
        type(profile, R.id.profile_nickname, "Dr After");
        click(profile, R.id.profile_profession);
        AlertDialog professions = waitForDialog();
        // The first profession in the dialog is saved as profession 101, as the check below shows.
        professions.getListView().performItemClick(null, 0, 0);
        idle();
        // A profession is chosen but the licence is empty, so saving sets need_license_no on the
        // licence field instead of finishing.
        click(profile, R.id.profile_save);
        assertEquals(profile.getString(R.string.need_license_no),
                ((EditText) profile.findViewById(R.id.profile_license)).getError().toString());
        type(profile, R.id.profile_license, "LIC-7788");
        click(profile, R.id.profile_save);
        // The screen finishes only once the server has accepted the profile, so finishing is the
        // signal that the save completed.
        waitFor("the saved profile", () -> profile.isFinishing());
        assertEquals("Dr After", userInfo().getString("nickName", null));
        assertEquals(101, userInfo().getInt("profession", 0));
        // The default true makes a missing key fail, so needLicense must have been stored as
        // false.
        assertFalse(userInfo().getBoolean("needLicense", true));

        // Opened without the "Warning" extra, the warning is hidden.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class, settingsRow(main, PROFILE)).setup().get();
        assertEquals(android.view.View.GONE, again.findViewById(R.id.profile_warning).getVisibility());
        click(again, R.id.profile_picture);
        // Clicking the picture starts a picker for a result; its Intent is needed to deliver the
        // fake answer.
        ShadowActivity.IntentForResult pick = shadowOf(again).getNextStartedActivityForResult();
        // Writes a 300 by 400 PNG to the cache directory so the picker result points at a real
        // image file.
        File image = new File(app().getCacheDir(), "me.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(300, 400, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Feeds the file URI back as if the picker returned it, which triggers the upload.
        shadowOf(again).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(image)));
        waitFor("the uploaded picture", () -> userInfo().getString("picture", null) != null);
        // The stored picture is the server file URL for the account.
        assertTrue(userInfo().getString("picture", null).startsWith("https://backend.example/api/v1/files/account-"));
        // The picture view must end up showing the same URL that was stored.
        waitFor("the shown picture", () -> userInfo().getString("picture", null).equals(
                shownImage(again.findViewById(R.id.profile_picture))));

        // After a restart the licence field is empty, and the licence that the server holds stays.
        restartApp();
        ProfileActivity later = Robolectric.buildActivity(ProfileActivity.class, settingsRow(main, PROFILE)).setup().get();
        // The licence itself is not kept on the device, so the field is empty after a restart.
        assertEquals("", ((EditText) later.findViewById(R.id.profile_license)).getText().toString());
        type(later, R.id.profile_nickname, "Dr Later");
        click(later, R.id.profile_save);
        waitFor("the saved nickname", () -> later.isFinishing());
        // Saving only a nickname, with the licence field empty, still leaves needLicense false.
        assertFalse(userInfo().getBoolean("needLicense", true));
    }

    @Test
    public void emailAndPasswordAreCheckedThenSavedAndAServerErrorIsShown() throws Exception {
        // Registers a separate account first so that its address is already in use on the server.
        String taken = uniqueEmail();
        signUp(startProvision(), "Dr Taken", taken, "long-password");
        // Clearing userInfo and restarting drops that account from the device, so the next sign-in
        // is a different user.
        userInfo().edit().clear().commit();
        restartApp();
        MainActivity main = signedInMain("Dr Mail");
        EmailActivity email = Robolectric.buildActivity(EmailActivity.class, settingsRow(main, EMAIL)).setup().get();
        EditText address = (EditText) email.findViewById(R.id.email_edittext);
        EditText password = (EditText) email.findViewById(R.id.password_edittext);
        EditText confirm = (EditText) email.findViewById(R.id.confirm_edittext);
        // Submitting empty fields marks both the address and the password as required.
        click(email, R.id.submit_button);
        assertEquals(email.getString(R.string.error_field_required), address.getError().toString());
        assertEquals(email.getString(R.string.error_field_required), password.getError().toString());
        type(email, R.id.email_edittext, "nowhere");
        type(email, R.id.password_edittext, "short");
        type(email, R.id.confirm_edittext, "other");
        // A bad address, a short password and a mismatched confirmation are all flagged in one
        // submit.
        click(email, R.id.submit_button);
        assertEquals(email.getString(R.string.error_invalid_email), address.getError().toString());
        assertEquals(email.getString(R.string.error_invalid_password), password.getError().toString());
        assertEquals(email.getString(R.string.error_different_password), confirm.getError().toString());

        type(email, R.id.email_edittext, taken);
        type(email, R.id.password_edittext, "a-good-password");
        type(email, R.id.confirm_edittext, "a-good-password");
        click(email, R.id.submit_button);
        // Locally valid input reaches the server, which refuses the taken address; the message
        // appears in a dialog and the screen stays open.
        assertEquals("This e-mail address is already used", shadowOf(waitForDialog()).getMessage().toString());
        assertFalse(email.isFinishing());

        String mine = uniqueEmail();
        // Only the address changes; the password and confirmation keep their earlier values.
        type(email, R.id.email_edittext, mine);
        click(email, R.id.submit_button);
        waitFor("the saved e-mail", () -> email.isFinishing());
        assertEquals(mine, userInfo().getString("email", null));
        Intent shown = settingsRow(main, EMAIL);
        // The settings row passes the stored address to the e-mail screen in the "Email" extra.
        assertEquals(mine, shown.getStringExtra("Email"));
    }

    @Test
    public void otherDevicesAreListedRemovedAndMultiLoginTurnedOffAndOn() throws Exception {
        String address = uniqueEmail();
        signUp(startProvision(), "Dr Devices", address, "long-password");
        // Two log-ins with the same account come before the device list, which must then hold two
        // rows.
        logIn(address);
        MainActivity main = logIn(address);
        openSettings(main).performItemClick(null, DEVICES, 0);
        waitFor("the device list", () -> shadowOf(main).peekNextStartedActivity() != null);
        MultiLoginActivity devices = Robolectric.buildActivity(MultiLoginActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) devices.findViewById(R.id.edit_multi_device_listview);
        assertEquals(2, list.getAdapter().getCount());

        // Presses the delete button in the first row's view, built directly from the adapter.
        list.getAdapter().getView(0, null, list).findViewById(R.id.multi_device_delete_button).performClick();
        ok();
        // The row disappears only after the server handles the DELETE, which the log confirms.
        waitFor("the removed device", () -> list.getAdapter().getCount() == 1);
        assertTrue(backendLog().contains("DELETE /api/v1/accounts?"));

        CheckBox multiLogin = (CheckBox) devices.findViewById(R.id.use_multi_login);
        // Unchecking multi-login asks for confirmation before anything changes.
        multiLogin.setChecked(false);
        AlertDialog alert = waitForDialog();
        assertEquals(devices.getString(R.string.multi_device_turn_off_alert), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, the other devices are logged out, the list empties and multiLogin is
        // stored as false.
        waitFor("the other devices logged out", () -> list.getAdapter().getCount() == 0);
        assertFalse(userInfo().getBoolean("multiLogin", true));
        // Turning multi-login back on needs no dialog; the test only waits for the stored flag.
        multiLogin.setChecked(true);
        waitFor("multi-login on again", () -> userInfo().getBoolean("multiLogin", false));

        // A refused change closes the wait dialog and says why.
        com.talsavo.libs.loader.RestClient rest = field(app().getDataManager(), "mRest");
        rest.setBasicAuth(userInfo().getLong("userID", 0), userInfo().getLong("deviceId", 0), "ended-session");
        multiLogin.setChecked(false);
        AlertDialog confirm = waitForDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog shown right after confirming is the wait dialog.
        android.app.Dialog wait = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(wait.isShowing());
        // waitForDialog returns only when a dialog other than the confirmation appears; by then
        // the wait dialog must be closed.
        assertTrue(waitForDialog() != confirm);
        assertFalse(wait.isShowing());
    }

    @Test
    public void chosenVideoLanguagesNarrowTheRecommendedList() throws Exception {
        MainActivity main = signedInMain("Dr Lang");
        VideoLanguagesActivity languages = Robolectric.buildActivity(VideoLanguagesActivity.class,
                settingsRow(main, LANGUAGES)).setup().get();
        ListView list = (ListView) languages.findViewById(R.id.video_languages_listview);
        // Selects the third language row; the choice is stored when the row is clicked, before the
        // screen finishes.
        list.performItemClick(null, 2, 2);
        languages.finish();

        // A fresh main screen reads the stored languages, so only the matching video stays in the
        // recommended list.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("Eczema explained"), titles(recommended(next)));
    }

    @Test
    public void theTutorialShowsOnceOnAReturningStartAndThePasscodeIsCleared() throws Exception {
        // Signs up without an e-mail or password and restarts, so the next start is a returning
        // one.
        signUp(startProvision(), "Dr Tutor", null, null);
        restartApp();
        ProvisionActivity splash = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        // The splash screen ends by starting the main screen; that Intent is reused for both main
        // screens below.
        Intent main = waitForMain(splash);
        MainActivity first = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // On the first returning start the main screen opens the tutorial by itself.
        Intent tutorial = shadowOf(first).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), started(tutorial));
        TutorialActivity pages = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        // Three taps on next go through the pages and finish the tutorial.
        for (int i = 0; i < 3; i++)
            click(pages, R.id.tutorial_next);
        assertTrue(pages.isFinishing());

        MainActivity second = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // A second main screen built from the same Intent starts nothing, so the tutorial shows
        // only once.
        assertNull(shadowOf(second).getNextStartedActivity());

        // Sets a passcode and the need for it directly, so the settings row has one to clear.
        app().getDataManager().getAccountUserLoader().setPasscode("2468");
        app().getDataManager().setNeedPasscode();
        openSettings(second).performItemClick(null, PASSCODE, 0);
        // The negative button of the passcode dialog clears it: needPasscode becomes false and the
        // stored passcode becomes 0, and the default -1 makes a missing key fail.
        waitForDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(app().getDataManager().needPasscode());
        assertEquals(0, userInfo().getLong("passcode", -1));
    }

    @Test
    public void aDownloadCostsCreditQueuesTheFileAndIsRefusedWhenCreditIsShort() throws Exception {
        MainActivity main = signedInMain("Dr Down");
        VideoDetailActivity detail = openDetail(main, "Knee replacement");
        shadowOf(detail).clickMenuItem(R.id.action_download);
        // Downloading first asks for storage access under request code 1122.
        assertEquals(1122, shadowOf(detail).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission result is delivered by calling the activity's callback by hand with a
        // granted result.
        detail.onRequestPermissionsResult(1122, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Two confirmations follow before the download is queued.
        ok();
        ok();
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor("the queued download", () -> shadowOf(downloads).getRequestCount() == 1);
        DownloadManager.Request queued = null;
        // The id of the queued request is not known, so ids 0 to 9 are tried until one returns a
        // request.
        for (long id = 0; queued == null && id < 10; id++)
            queued = shadowOf(downloads).getRequest(id);
        assertEquals("https://videos.example/api/v1/media/d0000008en.wvm", shadowOf(queued).getUri().toString());
        // The backend log shows the download was charged against video 8 and accepted with status
        // 200.
        assertTrue(backendLog().contains("POST /api/v1/videos/download/8 -> 200"));

        VideoDetailActivity other = openDetail(main, "Cataract surgery");
        shadowOf(other).clickMenuItem(R.id.action_download);
        // After the same two confirmations the second download is refused: the credit left is too
        // low, and the message2 variant of the insufficient-credit text appears.
        ok();
        ok();
        AlertDialog insufficient = waitForDialog();
        assertEquals(other.getString(R.string.dialog_insufficient_credit_message2), shadowOf(insufficient).getMessage().toString());
    }

    @Test
    public void downloadedVideosAreListedAndDeleted() throws Exception {
        MainActivity main = signedInMain("Dr Files");
        CustomUtil.makeSaveDirectory();
        // Creates an empty file where the app expects a downloaded video, so the downloads screen
        // has one entry to list.
        File file = new File(CustomUtil.getVideoFilePath("f0000011en"));
        // Also passes when the file already exists from an earlier run.
        assertTrue(file.createNewFile() || file.exists());
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class,
                settingsRow(main, DOWNLOADS)).setup().get();
        ListView list = (ListView) downloads.findViewById(R.id.download_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Healthy sleep", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.simple_video_title)).getText().toString());
        // The row must be checked for the delete action to include it.
        list.setItemChecked(0, true);
        shadowOf(downloads).clickMenuItem(R.id.action_delete_download);
        ok();
        // After confirming, the file is removed from storage and the list is empty.
        assertFalse(file.exists());
        assertEquals(0, ((ListView) downloads.findViewById(R.id.download_listview)).getAdapter().getCount());
    }

    /**
     * Sets the static sPaid flag of BillingService by reflection; the null target works because
     * the field is static.
     */
    static void setPaid(boolean paid) throws Exception {
        java.lang.reflect.Field f = com.android.vending.billing.BillingService.class.getDeclaredField("sPaid");
        f.setAccessible(true);
        f.setBoolean(null, paid);
    }

    @Test
    public void buyingCreditFailsUnpaidAndAddsCreditOncePaid() throws Exception {
        MainActivity main = signedInMain("Dr Buy");
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, settingsRow(main, CHARGE)).setup().get();
        TextView credit = (TextView) charge.findViewById(R.id.charge_credit);
        // The starting credit is 3, formatted through the charge_credit string.
        waitFor("the credit", () -> credit.getText().toString().equals(charge.getString(R.string.charge_credit, 3)));
        ListView products = (ListView) charge.findViewById(R.id.charge_products);
        products.performItemClick(null, 0, 0);
        TextView status = (TextView) charge.findViewById(R.id.charge_status);
        // While sPaid is false the purchase fails, purchase_failed is shown and the credit stays
        // at 3.
        waitFor("the refusal", () -> status.getText().toString().equals(charge.getString(R.string.purchase_failed)));
        assertEquals(charge.getString(R.string.charge_credit, 3), credit.getText().toString());

        setPaid(true);
        // The finally block sets sPaid back to false so a failed check cannot leave later tests in
        // the paid state.
        try {
            products.performItemClick(null, 0, 0);
            // Once paid, the first product raises the credit from 3 to 13, that is by 10 in this
            // setup.
            waitFor("the added credit", () -> credit.getText().toString().equals(charge.getString(R.string.charge_credit, 13)));
            assertEquals(charge.getString(R.string.purchase_done), status.getText().toString());
        } finally {
            setPaid(false);
        }
        charge.finish();
        // After a purchase, finishing the screen reports RESULT_OK, which the About check above
        // does not.
        assertEquals(Activity.RESULT_OK, shadowOf(charge).getResultCode());
    }
}
