/*
 * Robolectric tests for a returning user: email log-in with form checks, registering again with a
 * number already taken, the splash start that refreshes the session, its retry with the device
 * password and its refusal, sending the push token, setting and asking a passcode, and the intro's
 * links. Most tests sign up first, then change or clear the "UserInfo" preferences and call
 * restartApp so that the next ProvisionActivity or MainActivity start sees that state. Results are
 * read from the preferences, started intents, dialogs and the backend request log.
 */
package com.talsavo.talsavo;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talsavo.talsavo.activities.GoPasscodeActivity;
import com.talsavo.talsavo.activities.MainActivity;
import com.talsavo.talsavo.activities.provision.ProvisionActivity;
import com.talsavo.talsavo.fragments.provision.LoginFragment;
import com.talsavo.talsavo.fragments.provision.SplashFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talsavo.talsavo.AppTestSupport.*;
import static com.talsavo.talsavo.TeamTestSupport.openLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log-in, re-registration, the returning start with its session refresh, the push token, the
 * passcode and the intro's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturningTest {
    @Test
    public void logInWithEmailAndPasswordChecksTheFormThenOpensMain() throws Exception {
        String email = uniqueEmail();
        signUp(startProvision(), "Dr Park", email, "long-password");
        // Clearing the stored user makes the next start a first start on this device while the
        // account stays on the server, so log-in has something to match.
        userInfo().edit().clear().commit();
        restartApp();

        ProvisionActivity activity = startProvision();
        openLogin(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.provision_container) instanceof LoginFragment);
        EditText emailView = (EditText) activity.findViewById(R.id.email);
        EditText passwordView = (EditText) activity.findViewById(R.id.password);

        // An empty email gives the required-field error before any request is sent.
        click(activity, R.id.sign_in_button);
        assertEquals(activity.getString(R.string.error_field_required), emailView.getError().toString());
        type(activity, R.id.email, "no-at-sign");
        type(activity, R.id.password, "short");
        // "no-at-sign" fails the email check and "short" fails the password check, so each field
        // gets its own error.
        click(activity, R.id.sign_in_button);
        assertEquals(activity.getString(R.string.error_invalid_email), emailView.getError().toString());
        assertEquals(activity.getString(R.string.error_invalid_password), passwordView.getError().toString());

        type(activity, R.id.email, email);
        type(activity, R.id.password, "wrong-password");
        // A well-formed but wrong password reaches the server and comes back as the
        // incorrect-login dialog.
        click(activity, R.id.sign_in_button);
        assertEquals(activity.getString(R.string.error_incorrect_login),
                shadowOf(waitForDialog()).getMessage().toString());

        type(activity, R.id.password, "long-password");
        click(activity, R.id.sign_in_button);
        Intent main = waitForMain(activity);
        // The default true makes a missing extra fail the check, so only an explicit false passes
        // for a log-in.
        assertFalse(main.getBooleanExtra("registerNew", true));
        assertEquals("Dr Park", userInfo().getString("nickName", null));
        assertNotEquals(0, userInfo().getLong("deviceId", 0));
    }

    @Test
    public void aTakenNumberIsRegisteredAgainAfterThePrompt() throws Exception {
        ProvisionActivity first = startProvision();
        String number = uniqueNumber();
        String msIsdn = requestCode(first, number);
        signUpWith(first, msIsdn, "Old owner", null, null);
        // The first account's id is kept to show that registering again makes a different account.
        long oldAccount = userInfo().getLong("userID", 0);
        userInfo().edit().clear().commit();
        restartApp();

        ProvisionActivity activity = startProvision();
        enterNumber(activity, number);
        AlertDialog prompt = waitForDialog();
        assertEquals(activity.getString(R.string.propmpt_reregister), shadowOf(prompt).getMessage().toString());
        // Registering the taken number fails with 400, which raises the re-register prompt;
        // accepting it moves on to the code screen.
        assertTrue(backendLog().contains("POST /api/v1/register -> 400"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the code screen", () -> activity.findViewById(R.id.mdn_verify_edittext) != null);

        signUpWith(activity, msIsdn, "New owner", null, null);
        assertNotEquals(oldAccount, userInfo().getLong("userID", 0));
    }

    @Test
    public void returningStartRefreshesTheSessionAndOpensMain() throws Exception {
        signUp(startProvision(), "Dr Choi", uniqueEmail(), "long-password");
        String key = userInfo().getString("sessionKey", null);
        // The nickname is overwritten only on the device, so finding the original after the start
        // shows the refresh reloaded it from the server.
        userInfo().edit().putString("nickName", "stale name").commit();
        // A patch release newer than the server's "1.0" needs no update.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.0.1";
        restartApp();

        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        // A stored user makes the start show the splash, which finishes the activity once
        // MainActivity is started.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.provision_container) instanceof SplashFragment);
        waitFor("MainActivity", () -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The refresh keeps the stored session key, restores the nickname and marks the device
        // verified.
        assertEquals(key, userInfo().getString("sessionKey", null));
        assertEquals("Dr Choi", userInfo().getString("nickName", null));
        assertTrue(userInfo().getBoolean("verified", false));
        assertFalse(app().getDataManager().needUpdate());
    }

    @Test
    public void leavingTheSplashWithinItsDelayStartsNothing() throws Exception {
        signUp(startProvision(), "Dr Lim", null, null);
        restartApp();
        // The session work is waited for first, so only the splash's delayed start is still
        // pending when the activity is torn down.
        waitFor("the session refreshed", () -> app().getDataManager().getDeviceLoader().isDone()
                && app().getDataManager().initialized());
        org.robolectric.android.controller.ActivityController<ProvisionActivity> splash =
                Robolectric.buildActivity(ProvisionActivity.class).setup();
        splash.pause().stop().destroy();
        // Two seconds on the main looper's clock pass the splash's delay; with the activity
        // destroyed, nothing may be started.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void anUnknownSessionKeyIsRetriedWithTheDevicePassword() throws Exception {
        signUp(startProvision(), "Dr Jung", null, null);
        // An unknown session key makes the sessions request fail with 400, and the start then
        // signs in again with the stored device password.
        userInfo().edit().putString("sessionKey", "forgotten-key").commit();
        restartApp();

        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        waitFor("MainActivity", () -> activity.isFinishing());
        String key = userInfo().getString("sessionKey", null);
        assertNotEquals("forgotten-key", key);
        // The new key must be neither the old one nor the text "retryWithPassword".
        assertNotEquals("retryWithPassword", key);
        assertTrue(backendLog().contains("POST /api/v1/sessions -> 400"));
    }

    @Test
    public void aRefusedSessionClearsTheUserAndAsksToReinstall() throws Exception {
        signUp(startProvision(), "Dr Han", null, null);
        // With the password also wrong the retry fails too, so the stored user id is reset to 0, a
        // reinstall dialog is shown and no activity is started.
        userInfo().edit().putString("sessionKey", "forgotten-key").putString("password", "wrong").commit();
        restartApp();

        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        AlertDialog dialog = waitForDialog();
        assertEquals(activity.getString(R.string.please_reinstall), shadowOf(dialog).getMessage().toString());
        assertEquals(0, userInfo().getLong("userID", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRegisteredUserWithoutATokenSendsTheOneGcmGives() throws Exception {
        signUp(startProvision(), "Dr Yoon", null, null);
        // Removing the stored token makes the start ask GCM for one and post it to the server.
        userInfo().edit().remove("pushToken").commit();
        restartApp();

        Robolectric.buildActivity(ProvisionActivity.class).setup();
        // The test compares against the token register() returns for the same sender id.
        String token = GoogleCloudMessaging.getInstance(app()).register("YOUR_GCM_SENDER_ID");
        waitFor("the stored push token", () -> token.equals(userInfo().getString("pushToken", null)));
        assertTrue(backendLog().contains("POST /api/v1/pushTokens -> 200"));
    }

    @Test
    public void aPasscodeSetInSettingsIsAskedOnTheNextStart() throws Exception {
        MainActivity main = signedInMain("Dr Shin");
        // The settings entry at index PASSCODE starts GoPasscodeActivity, whose intent is taken
        // from the main screen below.
        SettingsTest.openSettings(main).performItemClick(null, SettingsTest.PASSCODE, 0);
        idle();

        Intent setIntent = shadowOf(main).getNextStartedActivity();
        GoPasscodeActivity set = Robolectric.buildActivity(GoPasscodeActivity.class, setIntent).setup().get();
        type(set, R.id.passcode_edittext, "1234");
        click(set, R.id.ok_btn);
        // A confirmation that differs from the first entry shows the incorrect-passcode message;
        // entering the same code twice then saves it and finishes.
        type(set, R.id.passcode_edittext, "4321");
        click(set, R.id.ok_btn);
        assertEquals(set.getString(R.string.incorrect_passcode),
                ((TextView) set.findViewById(R.id.passcode_textview)).getText().toString());
        type(set, R.id.passcode_edittext, "1234");
        click(set, R.id.ok_btn);
        type(set, R.id.passcode_edittext, "1234");
        click(set, R.id.ok_btn);
        assertTrue(set.isFinishing());
        assertTrue(app().getDataManager().needPasscode());

        restartApp();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a passcode set, the next main screen asks for it through an activity started for
        // result with request code 2300.
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(next).getNextStartedActivityForResult();
        assertEquals(2300, ask.requestCode);
        GoPasscodeActivity lock = Robolectric.buildActivity(GoPasscodeActivity.class, ask.intent).setup().get();
        type(lock, R.id.passcode_edittext, "9999");
        click(lock, R.id.ok_btn);
        // A wrong code leaves the lock screen open; the right one finishes it with RESULT_OK.
        assertFalse(lock.isFinishing());
        assertEquals(lock.getString(R.string.incorrect_passcode),
                ((TextView) lock.findViewById(R.id.passcode_textview)).getText().toString());
        type(lock, R.id.passcode_edittext, "1234");
        click(lock, R.id.ok_btn);
        assertTrue(lock.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    @Test
    public void theIntroOpensTermsAndPrivacyInTheDeviceLanguage() throws Exception {
        ProvisionActivity activity = startProvision();
        click(activity, R.id.term_condition_btn);
        // The device language in the test is English, so each link carries lang=en.
        assertEquals("https://provision.example/api/v1/app/tnc?lang=en",
                shadowOf(activity).getNextStartedActivity().getDataString());
        Thread.sleep(1100); // the intro's buttons ignore a second tap within a second
        click(activity, R.id.privacy_btn);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://provision.example/api/v1/app/privacy?lang=en", privacy.getDataString());
    }
}
