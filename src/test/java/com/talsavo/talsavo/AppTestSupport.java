package com.talsavo.talsavo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.talsavo.talsavo.activities.MainActivity;
import com.talsavo.talsavo.activities.provision.ProvisionActivity;
import com.talsavo.talsavo.activities.settings.EmailActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would, against the backend stand-in. Answers arrive on Volley's
 * threads, so the main looper is idled until the awaited condition holds.
 */
public final class AppTestSupport {
    /** Phone numbers and e-mails stay unique across the tests of one run (one stand-in). */
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() % 1000000);

    private AppTestSupport() {
    }

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (condition.call())
                    return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    public static String uniqueNumber() {
        return "010" + (1000000 + NEXT.incrementAndGet());
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }

    /** The last verification code the stand-in "sent" to this number. */
    public static String smsCode(String msIsdn) throws Exception {
        Matcher m = Pattern.compile("SMS to " + msIsdn + ": verification code (\\d{4})").matcher(backendLog());
        String code = null;
        while (m.find())
            code = m.group(1);
        assertNotNull("no SMS to " + msIsdn, code);
        return code;
    }

    public static ProvisionActivity startProvision() {
        if (!LOG_START.containsKey(app())) {
            try {
                LOG_START.put(app(), wholeLog().length());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        waitFor("the catalogue", () -> app().getDataManager().initialized());
        return activity;
    }

    /** Intro, agree, then the number in the US (calling code 1); ends on the code screen. */
    public static String requestCode(ProvisionActivity activity, String number) {
        enterNumber(activity, number);
        waitFor("the code screen", () -> activity.findViewById(R.id.mdn_verify_edittext) != null);
        return "1" + number.substring(1);
    }

    public static void enterNumber(ProvisionActivity activity, String number) {
        click(activity, R.id.agree_continue_btn);
        type(activity, R.id.mdn_edittext, number);
        click(activity, R.id.mdn_next_btn);
    }

    public static void verify(ProvisionActivity activity, String code) {
        type(activity, R.id.mdn_verify_edittext, code);
        click(activity, R.id.mdn_verify_btn);
    }

    /** Picks the child of the expandable profession list, as a tap on its row does. */
    public static void chooseProfession(ProvisionActivity activity, int professionId) {
        click(activity, R.id.profession_textview);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.profession_list);
        int group = professionId / 100 - 1;
        list.expandGroup(group);
        idle();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, professionId % 100 - 1));
        list.performItemClick(null, flat, 0);
        idle();
    }

    public static void chooseSpecialty(ProvisionActivity activity, int position) {
        click(activity, R.id.specialty_textview);
        ListView list = (ListView) activity.findViewById(R.id.specialty_list);
        list.performItemClick(null, position, 0);
        idle();
    }

    /** The e-mail and password through EmailActivity in its provision mode. */
    public static void setEmail(ProvisionActivity activity, String email, String password) {
        click(activity, R.id.email_textview);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EmailActivity.class.getName(), started.getComponent().getClassName());
        EmailActivity emailActivity = Robolectric.buildActivity(EmailActivity.class, started).setup().get();
        type(emailActivity, R.id.email_edittext, email);
        type(emailActivity, R.id.password_edittext, password);
        type(emailActivity, R.id.confirm_edittext, password);
        click(emailActivity, R.id.submit_button);
        shadowOf(activity).receiveResult(started, shadowOf(emailActivity).getResultCode(),
                shadowOf(emailActivity).getResultIntent());
        idle();
    }

    /**
     * A whole sign-up as a new user drives it: number, code, name, profession 501 (no licence),
     * specialty, e-mail. Returns the intent that opens MainActivity.
     */
    public static Intent signUp(ProvisionActivity activity, String name, String email, String password) throws Exception {
        return signUpWith(activity, requestCode(activity, uniqueNumber()), name, email, password);
    }

    /** A sign-up as a professional of the given profession (with a licence number where it needs one). */
    public static Intent signUpAs(ProvisionActivity activity, String number, int profession) throws Exception {
        return completeSignUp(activity, requestCode(activity, number), "Dr " + number, profession, "LIC-" + number,
                null, null);
    }

    /** The rest of a sign-up once the code screen shows. */
    public static Intent signUpWith(ProvisionActivity activity, String msIsdn, String name, String email,
                                    String password) throws Exception {
        return completeSignUp(activity, msIsdn, name, 501, null, email, password);
    }

    private static Intent completeSignUp(ProvisionActivity activity, String msIsdn, String name, int profession,
                                         String licence, String email, String password) throws Exception {
        verify(activity, smsCode(msIsdn));
        waitFor("the about-you screen", () -> activity.findViewById(R.id.etYourName) != null);
        type(activity, R.id.etYourName, name);
        chooseProfession(activity, profession);
        chooseSpecialty(activity, 0);
        if (licence != null)
            type(activity, R.id.etLicenseNumber, licence);
        if (email != null)
            setEmail(activity, email, password);
        click(activity, R.id.btnSignUp);
        return waitForMain(activity);
    }

    public static Intent waitForMain(Activity activity) {
        final Intent[] started = new Intent[1];
        waitFor("MainActivity", () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && MainActivity.class.getName().equals(next.getComponent().getClassName()))
                started[0] = next;
            return started[0] != null;
        });
        return started[0];
    }

    /** Signs up a new account and opens MainActivity as the app does. */
    public static MainActivity signedInMain(String name) throws Exception {
        Intent main = signUp(startProvision(), name, null, null);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** A new start of the app's process: App.onCreate builds and initialises the DataManager again. */
    public static void restartApp() {
        app().onCreate();
    }

    public static SharedPreferences userInfo() {
        return app().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    /** Where the stand-in's output stood when each test's app started. */
    private static final java.util.Map<App, Integer> LOG_START = new java.util.WeakHashMap<>();

    private static String wholeLog() throws Exception {
        return new String(Files.readAllBytes(new File("target/backend.log").toPath()), StandardCharsets.UTF_8);
    }

    /** The stand-in's output since this test started the app. */
    public static String backendLog() throws Exception {
        String log = wholeLog();
        Integer start = LOG_START.get(app());
        return start == null ? log : log.substring(start);
    }

    public static AlertDialog waitForDialog() {
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The titles that a list of videos, or of plain text rows, shows in its order. */
    public static java.util.List<String> titles(android.widget.AdapterView<?> list) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        android.widget.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            android.widget.TextView title = (android.widget.TextView) (row instanceof android.widget.TextView
                    ? row : row.findViewById(R.id.video_title));
            if (title != null)
                titles.add(title.getText().toString());
        }
        return titles;
    }

    /** A field of an object, looked up in its class and superclasses (for state no getter shows). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException notHere) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The address of the image that Glide was last asked to show in the view. */
    public static String shownImage(android.view.View view) throws Exception {
        return String.valueOf(AppTestSupport.<Object>field(view.getTag(), "model"));
    }

    public static String uniqueEmail() {
        return "user" + NEXT.incrementAndGet() + "@clinic.example";
    }
}
