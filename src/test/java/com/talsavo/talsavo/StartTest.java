/*
 * Robolectric tests of the first start: the splash screen loads the catalogue, then shows the
 * intro with its agree and log-in buttons. A second test turns the app database back to schema
 * version 14 without two tables, restarts, and checks that the next start makes those tables
 * readable again.
 */
package com.talsavo.talsavo;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.talsavo.talsavo.activities.provision.ProvisionActivity;
import com.talsavo.talsavo.fragments.provision.IntroFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talsavo.talsavo.AppTestSupport.app;
import static com.talsavo.talsavo.AppTestSupport.restartApp;
import static com.talsavo.talsavo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsIntroOnceTheCatalogueHasLoaded() {
        final ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        // Nothing is registered on a first start.
        assertFalse(app().getDataManager().getAccountUserLoader().isRegistered());

        // initialized() turns true only once the catalogue has loaded; the loaders are read after
        // that.
        waitFor("the catalogue", () -> app().getDataManager().initialized());
        assertFalse(app().getDataManager().getProfessionLoader().getProfessions(null).isEmpty());
        assertFalse(app().getDataManager().getVideoDataLoader().getmAllVideos().isEmpty());
        // A stored video keeps the day it was made, a day before its last update.
        com.talsavo.talsavo.models.Video video = app().getDataManager().getVideoDataLoader().getmAllVideos().get(0);
        // 12 * 3600 * 1000 ms is twelve hours; the stored update time must be later than the
        // creation time by more than that.
        assertTrue(video.updated.getTime() - video.created.getTime() > 12 * 3600 * 1000L);

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.provision_container);
        // The intro is the fragment the provision screen shows on a first start.
        assertTrue(shown instanceof IntroFragment);
        Button agree = (Button) activity.findViewById(R.id.agree_continue_btn);
        assertEquals(activity.getString(R.string.agree_and_continue), agree.getText().toString());
        assertEquals(activity.getString(R.string.log_in), ((Button) activity.findViewById(R.id.log_in_btn)).getText().toString());
    }

    @Test
    public void aDatabaseOfSchemaVersion14GetsTheLaterTablesAtTheNextStart() {
        // Opens the app database file directly to rebuild an older state.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("hbreeze.db"), null);
        old.execSQL("DROP TABLE drm_key");
        old.execSQL("DROP TABLE private_videos");
        // Marking version 14 and closing before the restart makes the next open treat the file as
        // an older schema.
        old.setVersion(14);
        old.close();
        restartApp();

        // The next start opens the database again, and that is when the later tables have to be
        // added.
        Robolectric.buildActivity(ProvisionActivity.class).setup();
        waitFor("the catalogue", () -> app().getDataManager().initialized());
        // Empty results from both loaders show the dropped tables are readable again.
        assertTrue(app().getDataManager().getModularDrmLoader().getAllData().isEmpty());
        assertTrue(app().getDataManager().getPrivateDataLoader().getmAllVideos().isEmpty());
    }
}
