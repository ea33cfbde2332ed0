/*
 * Robolectric tests of the video screens of MainActivity against the test backend. They cover
 * recommendations, the topic tab, the detail page and its YouTube cue, a downloaded file shown
 * after read access is granted, bookmarks kept across log-ins, search, QR scans, the size limit of
 * the video bucket, the offline notice and the drawer. The static helpers read list rows by
 * building each adapter view, so the row positions they return are the positions a tap uses. They
 * open a detail page by tapping a title and building VideoDetailActivity from the intent
 * MainActivity started for a result.
 */
package com.talsavo.talsavo;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.zxing.integration.android.IntentIntegrator;
import com.talsavo.talsavo.activities.MainActivity;
import com.talsavo.talsavo.activities.videos.SearchableActivity;
import com.talsavo.talsavo.activities.videos.VideoDetailActivity;
import com.talsavo.talsavo.fragments.settings.SettingFragment;
import com.talsavo.talsavo.fragments.videos.VideoBucketFragment;
import com.talsavo.talsavo.models.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.talsavo.talsavo.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideosTest {
    /**
     * The eight titles expected on the recommended list of the account used by the tests; the
     * bucket test also needs at least eight video rows so that it can reach the refused eighth.
     */
    static final List<String> RECOMMENDED = Arrays.asList("Blood pressure at home", "Eczema explained",
            "Asthma inhalers", "Diabetes and diet", "Back pain exercises", "Knee replacement", "Cataract surgery",
            "Healthy sleep");

    static ListView recommended(MainActivity main) {
        return (ListView) main.findViewById(R.id.video_listview);
    }

    /** Taps the row of the list that shows this title. */
    static void tapVideo(ListView list, String title) {
        // The position is taken from titlesWithSections rather than titles, so rows without a
        // title keep their place and the index is the adapter position the click needs.
        int row = titlesWithSections(list).indexOf(title);
        list.performItemClick(null, row, 0);
        idle();
    }

    static List<String> titlesWithSections(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is built with no view to reuse, and rows without a video_title view
            // give null so positions stay aligned; for example, a list of a header row and then
            // "Healthy sleep" gives [null, "Healthy sleep"], and indexOf returns 1.
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.video_title);
            rows.add(title != null ? title.getText().toString() : null);
        }
        return rows;
    }

    static VideoDetailActivity openDetail(MainActivity main, String title) {
        tapVideo(recommended(main), title);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // A detail page must be started with request code 1100.
        assertEquals(1100, started.requestCode);
        return Robolectric.buildActivity(VideoDetailActivity.class, started.intent).setup().get();
    }

    static List<String> groups(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Group views are built collapsed and with no view to reuse, and the item_group text
            // includes the count, as in "Heart (2)".
            names.add(((TextView) adapter.getGroupView(g, false, null, list).findViewById(R.id.item_group)).getText().toString());
        }
        return names;
    }

    static List<String> children(ExpandableListView list, int group) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Child rows of the given group are read from their video_title views in adapter order.
        for (int c = 0; c < adapter.getChildrenCount(group); c++) {
            names.add(((TextView) adapter.getChildView(group, c, false, null, list).findViewById(R.id.video_title)).getText().toString());
        }
        return names;
    }

    @Test
    public void recommendedVideosFollowTheAccountsProfessionSpecialtyCountryAndLanguages() throws Exception {
        MainActivity main = signedInMain("Dr Oh");
        List<String> shown = titles(recommended(main));
        // Equal size together with containsAll leaves no room for any other title unless one
        // repeats, and the three absences below are titles held back from this account.
        assertEquals(RECOMMENDED.size(), shown.size());
        assertTrue(shown.containsAll(RECOMMENDED));
        assertFalse(shown.contains("Heart health basics"));
        assertFalse(shown.contains("Skin care after surgery"));
        assertFalse(shown.contains("Shinzou no kenkou"));
    }

    @Test
    public void aPrivateVideoTakesThePlaceOfItsBase() throws Exception {
        // For the account that signUpAs makes with 101, the clinic edition is shown in place of
        // its base title; the shown list is the assertion message, so a failure prints it.
        Intent intent = signUpAs(startProvision(), uniqueNumber(), 101);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        List<String> shown = titles(recommended(main));
        assertTrue(shown.toString(), shown.contains("Heart health basics (clinic edition)"));
        assertFalse(shown.toString(), shown.contains("Heart health basics"));
    }

    @Test
    public void theTopicTabGroupsTheVideosOfMatchingTopics() throws Exception {
        MainActivity main = signedInMain("Dr Seo");
        ExpandableListView topics = (ExpandableListView) main.findViewById(R.id.video_listview_expandable);
        // Only one topic group is shown, and its two children appear in this order.
        assertEquals(Arrays.asList("Heart (2)"), groups(topics));
        assertEquals(Arrays.asList("Heart health basics", "Blood pressure at home"), children(topics, 0));
    }

    @Test
    public void tappingAVideoShowsItsDetailAndCuesItsYoutubeId() throws Exception {
        MainActivity main = signedInMain("Dr Kang");
        VideoDetailActivity detail = openDetail(main, "Eczema explained");
        // The detail's video_title view holds the category, while the title is in
        // video_detail_title and may have more text after it.
        assertEquals("Dermatology", ((TextView) detail.findViewById(R.id.video_title)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.video_detail_title)).getText().toString().startsWith("Eczema explained"));
        assertEquals("Itchy skin and its treatment", ((TextView) detail.findViewById(R.id.video_detail_description)).getText().toString());
        YouTubePlayerSupportFragment player = (YouTubePlayerSupportFragment)
                detail.getSupportFragmentManager().findFragmentById(R.id.youtube_fragment);
        // The player's view is read as a TextView whose text names the cued YouTube id.
        assertEquals("YouTube: yt-eczema-ko", ((TextView) player.getView()).getText().toString());
    }

    @Test
    public void grantingTheReadPermissionShowsADownloadedVideo() throws Exception {
        MainActivity main = signedInMain("Dr Bae");
        // An empty file at the video's file path makes it count as downloaded; createNewFile
        // returns false when the file is already there, hence the exists() check.
        CustomUtil.makeSaveDirectory();
        File file = new File(CustomUtil.getVideoFilePath("b0000005ko"));
        assertTrue(file.createNewFile() || file.exists());
        VideoDetailActivity detail = openDetail(main, "Eczema explained");
        // Opening the detail first asks for a permission with request code 1123 instead of showing
        // the file at once.
        assertEquals(1123, shadowOf(detail).getLastRequestedPermission().requestCode);

        // The grant is delivered by calling onRequestPermissionsResult directly with the same
        // request code.
        detail.onRequestPermissionsResult(1123, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertFalse(detail.isFinishing());
        assertNotNull(detail.findViewById(R.id.internal_video));
        // The file has no rights: the licence server refuses them and the app takes its no-rights path.
        waitFor("the refused licence", () -> org.robolectric.shadows.ShadowLog.getLogsForTag("DRM").stream()
                .anyMatch(log -> log.msg.equals("Rights not installed")));
        // The licence request got a 400 answer from the backend.
        assertTrue(backendLog().contains("POST /api/v1/drm/videos -> 400"));
        file.delete();
    }

    @Test
    public void bookmarksAreSavedOnLeavingTheDetailAndComeBackAtLogInOnAnotherDevice() throws Exception {
        String email = uniqueEmail();
        Intent intent = signUp(startProvision(), "Dr Ryu", email, "long-password");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        VideoDetailActivity detail = openDetail(main, "Healthy sleep");
        shadowOf(detail).clickMenuItem(R.id.action_set_bookmark);
        detail.finish();
        // The bookmark is saved on leaving the detail, so the wait is for the 200 answer to the
        // PUT after finish; afterwards the loader's first bookmark is this video.
        waitFor("the bookmark PUT", () -> detail.isFinishing() && backendLog().contains("/bookmarks/11 -> 200"));
        assertEquals("Healthy sleep", app().getDataManager().getVideoDataLoader().getBookmarks(null, null).get(0).title);
        // A bookmark that the server no longer holds goes at the reload after leaving the app.
        Video.idToObject(6).bookmark = true;
        // Two back presses leave the app, and a new MainActivity reloads; the flag that was set
        // only in memory on video 6 is dropped, which leaves one bookmark.
        main.onBackPressed();
        main.onBackPressed();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the stale bookmark gone", () -> app().getDataManager().getVideoDataLoader().getBookmarks(null, null).size() == 1);

        // logIn empties the stored user info and logs in with the same e-mail, so the bookmark has
        // to come back from the server.
        MainActivity other = TeamTestSupport.logIn(email);
        ((ViewPager) other.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        // The my-list tab is page 2 of the pager, and its group 0 holds the bookmarks, which are
        // polled until they load.
        ExpandableListView myLists = (ExpandableListView) other.findViewById(R.id.mylist_listview);
        waitFor("the bookmarks", () -> children(myLists, 0).contains("Healthy sleep"));

        VideoDetailActivity again = openDetail(other, "Healthy sleep");
        // Unsetting the bookmark and leaving the detail sends the DELETE, after which the loader
        // holds no bookmarks.
        shadowOf(again).clickMenuItem(R.id.action_unset_bookmark);
        again.finish();
        waitFor("the bookmark DELETE", () -> app().getDataManager().getVideoDataLoader().getBookmarks(null, null).isEmpty());
    }

    @Test
    public void searchShowsMatchesAndReturnsTheBucket() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, signUp(startProvision(), "Dr Moon", null, null)).setup();
        MainActivity main = controller.get();
        // A new ACTION_SEARCH intent with a query makes MainActivity start SearchableActivity for
        // a result with request code 1000.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "surgery"));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        SearchableActivity search = Robolectric.buildActivity(SearchableActivity.class, started.intent).setup().get();
        ListView results = (ListView) search.findViewById(R.id.video_listview);
        List<String> found = titles(results);
        assertEquals(2, found.size());
        assertTrue(found.containsAll(Arrays.asList("Skin care after surgery", "Cataract surgery")));

        // Checking a result's box and finishing the search page returns that video to
        // MainActivity, where it is the only one in the bucket.
        int row = titlesWithSections(results).indexOf("Cataract surgery");
        ((CheckBox) results.getAdapter().getView(row, null, results).findViewById(R.id.video_check)).setChecked(true);
        search.finish();
        shadowOf(main).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idle();
        assertEquals(1, main.getBucketVideos().size());
        assertEquals("Cataract surgery", main.getBucketVideos().get(0).title);

        // A query that matches nothing still opens the search page, with an empty list.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "no such video"));
        SearchableActivity none = Robolectric.buildActivity(SearchableActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(titles((ListView) none.findViewById(R.id.video_listview)).isEmpty());
    }

    static Intent scanned(String text) {
        // Builds the result intent a ZXing scanner returns, with the scanned text under
        // SCAN_RESULT and its format under SCAN_RESULT_FORMAT.
        return new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
    }

    @Test
    public void aScannedQrCodeOfAKnownVideoOpensItsDetailAndOtherTextIsRefused() throws Exception {
        MainActivity main = signedInMain("Dr Hwang");
        // The drawer entry holding item 5 of drawer_menu_array starts the scanner with
        // IntentIntegrator's request code.
        TeamTestSupport.tapDrawer(main, main.getResources().getStringArray(R.array.drawer_menu_array)[5]);
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);

        // A scanned URL whose video parameter names a known video starts that video's detail with
        // request code 1100, carrying the video as a parcelable extra.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, scanned("https://app.clinicvideos.example/qrcode?video=c0000006en"));
        ShadowActivity.IntentForResult detail = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1100, detail.requestCode);
        assertEquals("Asthma inhalers", ((Video) detail.intent.getParcelableExtra("video")).title);

        // Any other text is refused with qrcode_type_error formatted with the scanned text.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, scanned("hello"));
        assertEquals(main.getString(R.string.qrcode_type_error, "hello"), shadowOf(waitForDialog()).getMessage().toString());
    }

    @Test
    public void theBucketTakesSevenVideosAndRefusesTheEighthAndKeepsThemOnRotation() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, signUp(startProvision(), "Dr Nam", null, null)).setup();
        MainActivity main = controller.get();
        ListView list = recommended(main);
        List<String> rows = titlesWithSections(list);
        int checked = 0;
        for (int row = 0; row < rows.size(); row++) {
            // Null rows have no title view, so they are skipped and only video rows are counted.
            if (rows.get(row) == null)
                continue;
            CheckBox box = (CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.video_check);
            box.setChecked(true);
            // The eighth check is undone, so that box reads unchecked; with the eight recommended
            // videos, the first seven fill the bucket and the eighth is refused.
            if (++checked == 8) {
                assertFalse(box.isChecked());
            }
        }
        VideoBucketFragment bucket = (VideoBucketFragment) main.getSupportFragmentManager().findFragmentByTag("videos_bucket");
        // The bucket fragment is found by its "videos_bucket" tag, and the refusal shows the
        // too-many-videos toast.
        assertEquals(7, bucket.getVideoCount());
        assertEquals(main.getString(R.string.toast_too_many_videos), ShadowToast.getTextOfLatestToast());

        // Turned on the my-list tab, the screen comes back with the same tab and bucket.
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        // recreate rebuilds the activity as on rotation, and both the seven videos and the pager's
        // tab must survive it.
        controller.recreate();
        idle();
        assertEquals(7, controller.get().getBucketVideos().size());
        assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void goingOfflineShowsTheNoticeAndComingBackHidesIt() throws Exception {
        MainActivity main = signedInMain("Dr Ahn");
        View notice = main.findViewById(R.id.tv_notification);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, the CONNECTIVITY_ACTION broadcast shows the notice; later a
        // connected Wi-Fi network and a second broadcast hide it, since the app learns of each
        // change from the broadcast.
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.VISIBLE, notice.getVisibility());

        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void theDrawerOffersVideosQrCodeSettingsAndTeams() throws Exception {
        MainActivity main = signedInMain("Dr Jang");
        ListView drawer = TeamTestSupport.drawer(main);
        String[] names = main.getResources().getStringArray(R.array.drawer_menu_array);
        // The drawer shows the menu array out of its own order: positions 0 to 5 hold items 0, 1,
        // 5, 3, 2 and 4, followed by the create-team entry.
        assertEquals(Arrays.asList(names[0], names[1], names[5], names[3], names[2], names[4],
                main.getString(R.string.create_a_new_team)), TeamTestSupport.drawerLabels(main).subList(0, 7));

        // Position 3 holds item 3 and opens the settings fragment with its icon, and position 1
        // holds item 1 and opens the video bucket.
        drawer.performItemClick(null, 3, 0);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingFragment);
        assertEquals(R.drawable.ic_drawer_settings, actionBarIcon(main));
        drawer.performItemClick(null, 1, 0);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VideoBucketFragment);
        assertEquals(R.drawable.ic_drawer_videos, actionBarIcon(main));
    }

    /** The resource the action bar's icon was last set from. */
    static int actionBarIcon(MainActivity main) throws Exception {
        // The support action bar's mDecorToolbar field is read and then its mIcon, and
        // getCreatedFromResId gives the drawable resource that icon was built from.
        android.graphics.drawable.Drawable icon = field(field(main.getSupportActionBar(), "mDecorToolbar"), "mIcon");
        return shadowOf(icon).getCreatedFromResId();
    }
}
