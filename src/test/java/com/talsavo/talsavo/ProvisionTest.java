package com.talsavo.talsavo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.talsavo.talsavo.activities.provision.ProvisionActivity;
import com.talsavo.talsavo.fragments.provision.AboutYouFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        Intent main = signUp(activity, "Dr Kim", email, "secret-pass");

        assertTrue(main.getBooleanExtra("registerNew", false));
        SharedPreferences prefs = activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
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
        chooseProfession(activity, 101);
        chooseSpecialty(activity, 0);
        click(activity, R.id.btnSignUp);
        EditText licence = (EditText) activity.findViewById(R.id.etLicenseNumber);
        assertEquals(activity.getString(R.string.need_license_no), licence.getError().toString());
        assertFalse(app().getDataManager().getAccountUserLoader().isRegistered());

        type(activity, R.id.etLicenseNumber, "LIC-12345");
        click(activity, R.id.btnSignUp);
        Intent main = waitForMain(activity);
        assertTrue(main.getBooleanExtra("registerNew", false));
        assertEquals(false, app().getDataManager().getAccountUserLoader().getAccountUserClone().needLicense);
    }
}
