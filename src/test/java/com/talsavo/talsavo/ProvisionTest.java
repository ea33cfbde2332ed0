/*
 * Robolectric tests of sign-up: requesting and verifying the phone code, the about-you form with
 * its licence rule, the country and specialty search pickers, the resend timer, and the order the
 * two specialty comparators give. The AppTestSupport helpers (startProvision, requestCode,
 * smsCode, verify, signUp) step through the ProvisionActivity fragments. Results are checked in
 * the "UserInfo" shared preferences, the data manager's loaders, dialogs and field errors. The
 * comparator test needs no activity.
 */
package com.talsavo.talsavo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import com.talsavo.talsavo.activities.provision.ProvisionActivity;
import com.talsavo.talsavo.fragments.provision.AboutYouFragment;
import com.talsavo.talsavo.models.Specialty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static com.talsavo.talsavo.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProvisionTest {
    @Test
    public void signUpWithPhoneVerificationOpensMainAsANewUser() throws Exception {
        ProvisionActivity activity = startProvision();
        String email = uniqueEmail();
        // signUp runs the whole flow and returns the intent that starts the main screen.
        Intent main = signUp(activity, "Dr Kim", email, "secret-pass");

        assertTrue(main.getBooleanExtra("registerNew", false));
        SharedPreferences prefs = activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Sign-up stores a non-zero user id and device id, the nickname, the email and a session
        // key in the "UserInfo" preferences.
        assertNotEquals(0, prefs.getLong("userID", 0));
        assertNotEquals(0, prefs.getLong("deviceId", 0));
        assertEquals("Dr Kim", prefs.getString("nickName", null));
        assertEquals(email, prefs.getString("email", null));
        assertNotNull(prefs.getString("sessionKey", null));
        assertTrue(app().getDataManager().getPrivateDataLoader().initialized());
    }

    @Test
    public void wrongCodeIsRefusedAndTheRightOneGoesOn() throws Exception {
        ProvisionActivity activity = startProvision();
        String msIsdn = requestCode(activity, uniqueNumber());
        String code = smsCode(msIsdn);
        // A wrong code is picked so that it can never equal the real one: "1111" when the code
        // sent is "0000", otherwise "0000".
        verify(activity, code.equals("0000") ? "1111" : "0000");
        android.app.AlertDialog refusal = waitForDialog();
        assertEquals(activity.getString(R.string.mdn_verify_fail), shadowOf(refusal).getMessage().toString());
        refusal.dismiss();
        Thread.sleep(1100); // the verify button ignores a second tap within a second
        verify(activity, code);
        waitFor("the about-you screen", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.provision_container) instanceof AboutYouFragment);
    }

    @Test
    public void professionThatNeedsALicenceIsRefusedWithoutOne() throws Exception {
        ProvisionActivity activity = startProvision();
        String msIsdn = requestCode(activity, uniqueNumber());
        verify(activity, smsCode(msIsdn));
        waitFor("the about-you screen", () -> activity.findViewById(R.id.etYourName) != null);
        type(activity, R.id.etYourName, "Dr Lee");
        // Profession 101 requires a licence number, so signing up without one puts an error on the
        // licence field and registers nothing.
        chooseProfession(activity, 101);
        chooseSpecialty(activity, 0);
        click(activity, R.id.btnSignUp);
        EditText licence = (EditText) activity.findViewById(R.id.etLicenseNumber);
        assertEquals(activity.getString(R.string.need_license_no), licence.getError().toString());
        assertFalse(app().getDataManager().getAccountUserLoader().isRegistered());

        type(activity, R.id.etLicenseNumber, "LIC-12345");
        // With a licence number entered, the same sign-up goes through and the account no longer
        // needs a licence.
        click(activity, R.id.btnSignUp);
        Intent main = waitForMain(activity);
        assertTrue(main.getBooleanExtra("registerNew", false));
        assertEquals(false, app().getDataManager().getAccountUserLoader().getAccountUserClone().needLicense);
        // The profession's own video keeps the day it was made, a day before its last update.
        com.talsavo.talsavo.models.Video own = app().getDataManager().getPrivateDataLoader().getmAllVideos().get(0);
        // 12 * 3600 * 1000 is 43,200,000 ms, so any gap of more than twelve hours between creation
        // and update passes.
        assertTrue(own.updated.getTime() - own.created.getTime() > 12 * 3600 * 1000L);
    }

    @Test
    public void theCountryAndSpecialtyAreFoundBySearchAndTheCodeIsResentAfterTheTimer() throws Exception {
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // With READ_PHONE_STATE granted, the device's line number fills the number field, and the
        // leading "+1" is split off as the country code, so "+15550001234" shows as "5550001234".
        shadowOf((android.telephony.TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number("+15550001234");
        ProvisionActivity activity = startProvision();
        click(activity, R.id.agree_continue_btn);
        EditText mdn = (EditText) activity.findViewById(R.id.mdn_edittext);
        assertEquals("5550001234", mdn.getText().toString());
        // Back from the picker with no country chosen, the number is read again with the old one.
        click(activity, R.id.mdn_country_textview);
        // Popping the back stack stands for pressing back in the country picker without choosing a
        // country.
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle();
        assertEquals("5550001234", ((EditText) activity.findViewById(R.id.mdn_edittext)).getText().toString());
        click(activity, R.id.mdn_country_textview);
        // The search filters the countries to exactly one match, and picking it sets the country
        // code field to "82".
        type(activity, R.id.country_search, "kor");
        idle();
        ListView countries = (ListView) activity.findViewById(R.id.country_list);
        assertEquals(1, countries.getAdapter().getCount());
        countries.performItemClick(null, 0, 0);
        idle();
        assertEquals("82", ((EditText) activity.findViewById(R.id.cc_edittext)).getText().toString());
        String number = uniqueNumber();
        type(activity, R.id.mdn_edittext, number);
        click(activity, R.id.mdn_next_btn);
        waitFor("the code screen", () -> activity.findViewById(R.id.mdn_verify_edittext) != null);
        // The number the code is sent to is the country code "82" followed by the typed number
        // from its second character on.
        String msIsdn = "82" + number.substring(1);

        android.widget.Button resend = (android.widget.Button) activity.findViewById(R.id.mdn_request_btn);
        assertFalse(resend.isEnabled());
        // The resend button starts disabled; advancing the main looper's clock by 151 seconds runs
        // out its timer.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(151));
        assertTrue(resend.isEnabled());
        click(activity, R.id.mdn_request_btn);
        // Three pieces from split mean two SMS log entries for this number, the first code and the
        // resent one.
        waitFor("a second code", () -> backendLog().split("SMS to " + msIsdn).length == 3);
        String second = smsCode(msIsdn);
        // The code is read after the resend, so the most recent code is the one verified.
        verify(activity, second);
        waitFor("the about-you screen", () -> activity.findViewById(R.id.etYourName) != null);

        click(activity, R.id.specialty_textview);
        type(activity, R.id.specialty_search, "Derm");
        idle();
        ListView specialties = (ListView) activity.findViewById(R.id.specialty_list);
        assertEquals(1, specialties.getAdapter().getCount());
        specialties.performItemClick(null, 0, 0);
        idle();
        assertEquals("Dermatology", ((android.widget.TextView) activity.findViewById(R.id.specialty_textview)).getText().toString());
    }

    /**
     * All specialties built here share group 4, so only the comparators' order within one group is
     * tested.
     */
    static Specialty specialty(int id, String name) {
        Specialty specialty = new Specialty();
        specialty.id = id;
        specialty.sgroup = 4;
        specialty.name = name;
        return specialty;
    }

    @Test
    public void theSpecialtiesKeptLastInTheirGroupSortByNameAmongThemselves() {
        for (Comparator<Specialty> order : Arrays.asList(
                Specialty.specialtyComparator,
                Specialty.specialtyComparator4ko)) {
            List<Specialty> list = new ArrayList<>(Arrays.asList(
                    specialty(4049, "Other"), specialty(4021, "Details"), specialty(4001, "General surgery")));
            Collections.sort(list, order);
            assertEquals(Arrays.asList(4001, 4021, 4049),
                    Arrays.asList(list.get(0).id, list.get(1).id, list.get(2).id));
            // Comparing an element with itself must give 0, which the sort contract needs.
            assertEquals(0, order.compare(list.get(2), list.get(2)));
        }
    }
}
