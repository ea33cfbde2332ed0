/*
 * Drives the team features of MainActivity the way a user would in Robolectric tests. Drawer
 * labels are read from the drawer's adapter, and a tap goes to the position where a label sits.
 * Activities that the app starts for a result are built by hand from the intent the shadow
 * recorded, and their results are fed back. openTeam stores the intent it saw in a static field
 * that closeTeamPage replays later, so the two must be called in that order. A stub contacts
 * provider and the sign-up and log-in paths complete the helpers.
 */
package com.talsavo.talsavo;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;

import com.talsavo.talsavo.activities.MainActivity;
import com.talsavo.talsavo.activities.talks.TeamActivity;
import com.talsavo.talsavo.drawer.NavDrawerItem;
import com.talsavo.talsavo.loaders.AbstractDataLoader;
import com.talsavo.talsavo.models.Team;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static com.talsavo.talsavo.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Team steps as a user takes them from the drawer. */
final class TeamTestSupport {
    private TeamTestSupport() {
    }

    static ListView drawer(MainActivity main) {
        return (ListView) main.findViewById(R.id.left_drawer);
    }

    /**
     * Labels are collected in adapter order, so a label's index in this list is its position in
     * the drawer, which tapDrawer relies on.
     */
    static List<String> drawerLabels(MainActivity main) {
        List<String> labels = new ArrayList<>();
        ListView drawer = drawer(main);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            labels.add(((NavDrawerItem) drawer.getAdapter().getItem(i)).getLabel());
        return labels;
    }

    static void tapDrawer(MainActivity main, String label) {
        // The label must already be in the drawer, because indexOf gives -1 for a missing label
        // and that position is what gets clicked.
        drawer(main).performItemClick(null, drawerLabels(main).indexOf(label), 0);
        idle();
    }

    static Team createTeam(MainActivity main, String name) {
        // Creating a team starts from the drawer's create entry and answers the name prompt
        // through MyListsTest.answerName.
        tapDrawer(main, main.getString(R.string.create_a_new_team));
        MyListsTest.answerName(name);
        // The loader is searched only after the drawer shows the name, so the new team is looked
        // up once the drawer has picked it up.
        waitFor("the new team in the drawer", () -> drawerLabels(main).contains(name));
        // The team is matched by exact name among getTeams(null), and no match fails the test with
        // the name as its message.
        for (Team team : app().getDataManager().getTeamDataLoader().getTeams(null)) {
            if (team.name.equals(name))
                return team;
        }
        throw new AssertionError(name);
    }

    /** The intent that opened the last team page. */
    static Intent teamPageIntent;

    /** Picks the team in the drawer and opens its page as the app does. */
    static TeamActivity openTeam(MainActivity main, String name) {
        tapDrawer(main, name);
        // The drawer tap makes MainActivity start the team page for a result, and the shadow
        // records it instead of launching it; the request code is pinned to 1800.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1800, started.requestCode);
        // Kept so that closeTeamPage can hand the result back against the same intent.
        teamPageIntent = started.intent;
        // setup() takes the page through create, start and resume, so its views are ready when it
        // is returned.
        return Robolectric.buildActivity(TeamActivity.class, started.intent).setup().get();
    }

    /** The team page closes and MainActivity gets its result. */
    static void closeTeamPage(MainActivity main, TeamActivity page) {
        // Replays the page's result code and intent into MainActivity as if the page had closed.
        // teamPageIntent is only set by openTeam, so openTeam must have run first for this page.
        shadowOf(main).receiveResult(teamPageIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        idle();
    }

    /** The intro's log-in button, confirmed. */
    static void openLogin(com.talsavo.talsavo.activities.provision.ProvisionActivity provision) {
        click(provision, R.id.log_in_btn);
        ok();
    }

    static void ok() {
        // The positive button of the dialog that waitForDialog finds confirms it, and idle then
        // lets the work it started run.
        waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The device's contacts: a few phone rows, as the contacts provider answers them. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Without a projection the cursor gets a lone "_id" column, so the caller still
            // receives a valid, empty result.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{"_id"});
            // Only a three-column projection gets rows, because each row holds exactly three
            // values, an id, a phone number and a name, placed by position into the columns the
            // caller asked for.
            if (projection == null || projection.length != 3)
                return cursor;
            cursor.addRow(new Object[]{1L, "010-5550-1001", "Ann Lee"});
            // The first number is written with dashes and the second without, so callers see both
            // forms.
            cursor.addRow(new Object[]{2L, "0105550102", "Bo Kim"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Inserts, deletes and updates change nothing: insert returns null and delete and update
         * report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Signs up with an e-mail so that the account can log in again later. */
    static MainActivity signUpMain(String name, String email, String number) throws Exception {
        // Provisioning first requests a code for the number, then signs up with the name, the
        // e-mail and a fixed password that logInIntent types again later.
        com.talsavo.talsavo.activities.provision.ProvisionActivity provision = startProvision();
        String msIsdn = requestCode(provision, number);
        Intent intent = signUpWith(provision, msIsdn, name, email, "long-password");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Waits until the inbox fetch that the app's start began is stored. */
    static void waitForInbox() {
        DataManager data = app().getDataManager();
        // The URL is built from the account id and the device id, and it must be the key that the
        // inbox loader keeps its status under for the wait below to see it.
        String url = com.talsavo.libs.Util.format("https://backend.example/api/v1/accounts/%d/devices/%d/inbox",
                data.getAccountUserLoader().getAccountId(), data.getDeviceLoader().getDeviceIdLong());
        waitFor("the inbox", () -> data.getInboxDataLoader().getStatus(url) == AbstractDataLoader.STATUS_DONE);
    }

    /** A new start of the app, logged in with e-mail and password on this device. */
    static MainActivity logIn(String email) {
        return Robolectric.buildActivity(MainActivity.class, logInIntent(email)).setup().get();
    }

    /** The log-in up to the intent that opens MainActivity. */
    static Intent logInIntent(String email) {
        // The stored user info is emptied before the restart, so the provisioning screens are
        // reached again as on a device that has not signed in.
        userInfo().edit().clear().commit();
        restartApp();
        com.talsavo.talsavo.activities.provision.ProvisionActivity provision = startProvision();
        openLogin(provision);
        type(provision, R.id.email, email);
        // The same fixed password that signUpMain signs up with.
        type(provision, R.id.password, "long-password");
        click(provision, R.id.sign_in_button);
        // waitForMain gives the intent that provisioning uses to open MainActivity, which logIn
        // then builds into an activity.
        return waitForMain(provision);
    }
}
