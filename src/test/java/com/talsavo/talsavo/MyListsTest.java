/*
 * Robolectric tests for user lists: creating, renaming and deleting them; adding videos from
 * ticked rows of the recommended list or from a detail screen; reordering and deleting videos in
 * the list editor. Static helpers drive the UI: myListTab moves the main pager to the list tab,
 * answerName fills and confirms the name dialog, listMenu picks an entry of a list's popup menu,
 * checkVideo ticks a row and chooseList picks a list in the add dialog. Server calls finish
 * asynchronously, so each step waits on the shown groups, the loader's stored lists or the backend
 * request log. Then restartApp checks that the state survives.
 */
package com.talsavo.talsavo;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.talsavo.talsavo.activities.MainActivity;
import com.talsavo.talsavo.activities.videos.VideoDetailActivity;
import com.talsavo.talsavo.activities.videos.VideoMyListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.talsavo.talsavo.AppTestSupport.*;
import static com.talsavo.talsavo.VideosTest.children;
import static com.talsavo.talsavo.VideosTest.groups;
import static com.talsavo.talsavo.VideosTest.openDetail;
import static com.talsavo.talsavo.VideosTest.recommended;
import static com.talsavo.talsavo.VideosTest.titlesWithSections;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyListsTest {
    static ExpandableListView myListTab(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        return (ExpandableListView) main.findViewById(R.id.mylist_listview);
    }

    /** Types the name into the open name dialog and presses OK. */
    static void answerName(String name) {
        // The name dialog for a list reuses the edit_new_team_name field, so the helper serves
        // both creating and renaming.
        AlertDialog dialog = waitForDialog();
        ((EditText) dialog.findViewById(R.id.edit_new_team_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the OK button's listener and any work it posts before the caller checks toasts or
        // groups.
        idle();
    }

    /** Picks an entry of a list's popup menu (the button beside the list's name). */
    static void listMenu(ExpandableListView lists, int group, int itemId) {
        // A null convertView makes the adapter build a fresh row view whose group_play button
        // opens the popup for that group.
        lists.getExpandableListAdapter().getGroupView(group, false, null, lists)
                .findViewById(R.id.group_play).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // The popup is never tapped on screen, so its listener is called directly with the item
        // found by id, as a tap on that entry would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    static void checkVideo(ListView list, String title) {
        // The index is counted over titles with section headers so it lines up with adapter
        // positions; a title that is absent gives -1 and getView fails.
        int row = titlesWithSections(list).indexOf(title);
        ((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.video_check)).setChecked(true);
    }

    /** Chooses a list in the add-to-my-list dialog. */
    static void chooseList(String name) {
        AlertDialog dialog = waitForDialog();
        ListView choices = dialog.getListView();
        // Matches each choice by its toString() against the list name and clicks the first match;
        // no match fails the test with the missing name.
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (name.equals(choices.getAdapter().getItem(i).toString())) {
                choices.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no list " + name);
    }

    @Test
    public void listsAreCreatedRenamedAndDeletedOnTheServerAndComeBackAfterARestart() throws Exception {
        Intent intent = signUp(startProvision(), "Dr Ko", null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ExpandableListView lists = myListTab(main);

        click(main, R.id.btn_create_new_list);
        // An empty name is refused with a toast and creates no list.
        answerName("");
        assertEquals(main.getString(R.string.enter_mylist_name), ShadowToast.getTextOfLatestToast());
        click(main, R.id.btn_create_new_list);
        answerName("Morning");
        // Groups are labelled with the list name and its video count, so a new list shows as
        // "Morning (0)".
        waitFor("the new list", () -> groups(lists).contains("Morning (0)"));
        click(main, R.id.btn_create_new_list);
        answerName("Evening");
        waitFor("the second list", () -> groups(lists).contains("Evening (0)"));

        listMenu(lists, groups(lists).indexOf("Morning (0)"), R.id.action_my_list_rename);
        answerName("Mornings");
        // Waits for both a request whose path contains "/mylists/" and the new label, so the
        // rename has reached the server and the view.
        waitFor("the new name", () -> backendLog().contains("/mylists/") && groups(lists).contains("Mornings (0)"));
        listMenu(lists, groups(lists).indexOf("Mornings (0)"), R.id.action_my_list_rename);
        // An empty rename is refused with the same toast and keeps the old name.
        answerName("");
        assertEquals(main.getString(R.string.enter_mylist_name), ShadowToast.getTextOfLatestToast());
        assertTrue(groups(lists).contains("Mornings (0)"));

        listMenu(lists, groups(lists).indexOf("Evening (0)"), R.id.action_my_list_delete);
        // Deleting asks for confirmation, and only the positive button sends the deletion.
        waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> !groups(lists).contains("Evening (0)"));

        restartApp();
        // Before the server answers, the stored lists are there, also right after a reload.
        com.talsavo.talsavo.loaders.MyListDataLoader loader = app().getDataManager().getMyListLoader();
        assertEquals("Mornings", loader.getMyLists(null).get(0).name);
        long listId = loader.getMyLists(null).get(0).id;
        loader.reload(userInfo().getLong("userID", 0));
        assertEquals("Mornings", loader.getMyList(listId).name);
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView again = myListTab(next);
        waitFor("the stand-in's lists", () -> groups(again).contains("Mornings (0)"));
        // A count of two groups shows the deleted list did not come back with the server's lists.
        assertEquals(2, groups(again).size());
    }

    @Test
    public void videosAreAddedFromTheBucketAndTheDetailThenMovedAndDeletedInTheList() throws Exception {
        Intent intent = signUp(startProvision(), "Dr Yu", null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The recommended list is fetched before switching tabs, and its rows are ticked to fill
        // the bucket.
        ListView list = recommended(main);
        ExpandableListView lists = myListTab(main);
        click(main, R.id.btn_create_new_list);
        answerName("Clinic");
        waitFor("the list", () -> groups(lists).contains("Clinic (0)"));

        checkVideo(list, "Asthma inhalers");
        checkVideo(list, "Healthy sleep");
        shadowOf(main).clickMenuItem(R.id.action_add_my_list);
        chooseList("Clinic");
        waitFor("two videos in the list", () -> groups(lists).contains("Clinic (2)"));
        // Adding to a list empties the bucket of ticked videos.
        assertEquals(0, main.getBucketVideos().size());

        VideoDetailActivity detail = openDetail(main, "Knee replacement");
        shadowOf(detail).clickMenuItem(R.id.action_add_my_list);
        chooseList("Clinic");
        // The loader keeps this list at index 0, while the view shows it as group 1, which is why
        // children() is read for group 1.
        waitFor("three videos", () -> app().getDataManager().getMyListLoader().getMyLists(null).get(0).videos.length == 3);
        myListTab(main).getExpandableListAdapter();
        assertEquals(Arrays.asList("Asthma inhalers", "Healthy sleep", "Knee replacement"), children(lists, 1));

        listMenu(lists, 1, R.id.action_edit_my_list);
        Intent edit = shadowOf(main).getNextStartedActivity();
        // The edit entry starts the editor through an intent, and the activity is built from that
        // intent.
        VideoMyListActivity editor = Robolectric.buildActivity(VideoMyListActivity.class, edit).setup().get();
        ListView videos = (ListView) editor.findViewById(R.id.video_listview);
        assertEquals(Arrays.asList("Asthma inhalers", "Healthy sleep", "Knee replacement"), titles(videos));

        // A mode left with the back key discards its moves; the next one, ended by its done
        // button, still saves them.
        shadowOf(editor).clickMenuItem(R.id.action_edit_my_list);
        // The action mode is read again after each start, because each start makes a new mode; the
        // callback is read once and reused for all three modes.
        ActionMode mode = field(editor, "mActionMode");
        ActionMode.Callback editing = field(editor, "mActionModeCallback");
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mode.finish();
        shadowOf(editor).clickMenuItem(R.id.action_edit_my_list);
        mode = field(editor, "mActionMode");
        checkVideo(videos, "Knee replacement");
        // The videos are Asthma inhalers (6), Healthy sleep (11) and Knee replacement (8); moving
        // the third up twice turns {6, 11, 8} into {8, 6, 11}.
        editing.onActionItemClicked(mode, new RoboMenuItem(R.id.action_upward_video));
        editing.onActionItemClicked(mode, new RoboMenuItem(R.id.action_upward_video));
        mode.finish();
        waitFor("the new order on the stand-in", () -> Arrays.equals(new long[]{8, 6, 11},
                app().getDataManager().getMyListLoader().getMyLists(null).get(0).videos));

        // Moved and then deleted in one mode, the video stays deleted once both changes are saved.
        shadowOf(editor).clickMenuItem(R.id.action_edit_my_list);
        mode = field(editor, "mActionMode");
        // Moving Healthy sleep up gives {8, 11, 6}; deleting it then gives {8, 6}.
        checkVideo(videos, "Healthy sleep");
        editing.onActionItemClicked(mode, new RoboMenuItem(R.id.action_upward_video));
        // split yields one piece more than the number of matching PUT requests, so comparing
        // lengths compares PUT counts; the count taken here is the base for both changes.
        int saved = backendLog().split("PUT /api/v1/accounts/\\d+/mylists/").length;
        editing.onActionItemClicked(mode, new RoboMenuItem(R.id.action_delete_video));
        waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two more PUTs, one per change, must arrive, and the list saved last must not bring back
        // the deleted video.
        waitFor("both changes saved", () -> backendLog().split("PUT /api/v1/accounts/\\d+/mylists/").length == saved + 2);
        waitFor("the list shown", () -> Arrays.asList("Knee replacement", "Asthma inhalers").equals(titles(videos)));
        restartApp();
        waitFor("the stand-in's list", () -> Arrays.equals(new long[]{8, 6},
                app().getDataManager().getMyListLoader().getMyLists(null).get(0).videos));
    }
}
