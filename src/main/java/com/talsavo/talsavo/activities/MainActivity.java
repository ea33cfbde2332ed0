/*
 * Runs the main screen. A navigation drawer lists fixed entries (videos, QR scan, settings,
 * talks), one radio entry per team and an optional create-team entry. Picking an entry either
 * swaps the fragment in the content frame or starts another screen. makeDrawerMenu builds the list
 * that both the adapter and selectItem index by position, and teamInfoChanged rebuilds it when
 * team data changes. On the first resume a passcode check runs, then a one-time chain of license,
 * tutorial and update prompts, and child screens report back through onActivityResult by request
 * code.
 */
package com.talsavo.talsavo.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.talsavo.talsavo.DataManager;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.settings.AboutActivity;
import com.talsavo.talsavo.activities.settings.ProfileActivity;
import com.talsavo.talsavo.activities.settings.TutorialActivity;
import com.talsavo.talsavo.activities.videos.SearchableActivity;
import com.talsavo.talsavo.activities.videos.VideoDetailActivity;
import com.talsavo.talsavo.drawer.NavDrawerItem;
import com.talsavo.talsavo.drawer.NavMenuItem;
import com.talsavo.talsavo.drawer.NavMenuRadioItem;
import com.talsavo.talsavo.drawer.NavMenuSection;
import com.talsavo.talsavo.fragments.settings.SettingFragment;
import com.talsavo.talsavo.fragments.talks.TalkFragment;
import com.talsavo.talsavo.fragments.videos.VideoBucketFragment;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.loaders.InboxDataLoader;
import com.talsavo.talsavo.loaders.TeamDataLoader;
import com.talsavo.talsavo.models.Advertisement;
import com.talsavo.talsavo.models.Inbox;
import com.talsavo.talsavo.models.InboxInvitation;
import com.talsavo.talsavo.models.Team;
import com.talsavo.talsavo.models.Video;
import com.talsavo.talsavo.models.VideoListOption;
import com.talsavo.talsavo.network.ConnectionBroadcastReceiver;
import com.talsavo.libs.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class MainActivity extends BucketableActivity {
    /**
     * Seconds allowed between two back presses for the second one to leave the screen, compared
     * against elapsed time in whole seconds.
     */
    static final int EXIT_ELAPSED_TIME = 3;

    /**
     * Ids of the content entries. Section headers use 100 and 200, team entries take ids from 201
     * upward, and 299 marks the create entry, so selectItem treats any id between 200 and 299 as a
     * team.
     */
    static final int DRAWER_MENU_VIDEOS = 101;
    static final int DRAWER_MENU_TALKS = 102;
    static final int DRAWER_MENU_SETTINGS = 103;
    static final int DRAWER_MENU_QRCODE = 104;
    static final int DRAWER_MENU_CREATE_TEAM = 299;
    /**
     * Position of the last entry that showed content. QR, create-team and team entries leave it
     * unchanged, so the highlight and icon fall back to it.
     */
    private int mDrawerLastPosition;
    /**
     * Set when returning from search or about, and cleared by the next onPrepareOptionsMenu after
     * it collapses the search view.
     */
    private boolean mMakeSearchCollapsed = false;
    /**
     * False while settings is shown; it hides the search and bucket actions.
     */
    private boolean mOptionVideoVisible = true;
    /**
     * When true, the search action stays hidden whatever content is shown.
     */
    private boolean mB2BGroup = false;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ArrayList<NavDrawerItem> mDrawerMenu;

    /**
     * Title of the current entry, restored when the drawer closes; mDrawerTitle is shown while the
     * drawer is open.
     */
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;

    /**
     * mRegisterNew triggers the team dialog once and mInstallNew suppresses the tutorial.
     * mFirstLaunch and mNeed2StartActivity make the passcode check and the start-up prompts run
     * once per instance.
     */
    boolean mRegisterNew = false;
    boolean mInstallNew = false;
    boolean mFirstLaunch = true;
    boolean mNeed2StartActivity = true;
    /**
     * Whole seconds of elapsedRealtime at the last back press that only showed the exit toast;
     * reset to 0 on every resume.
     */
    int mLastBackPressedTime;

    /**
     * A search query of exactly HIDDEN_MENU_LENGTH characters that starts with this prefix opens
     * the about screen instead of running a search.
     */
    private static final String HIDDEN_MENU_ENTRY = "8228665930";
    private static final int HIDDEN_MENU_LENGTH = 12;

    /**
     * Tags given to the fragments when they replace the content frame.
     */
    private static final String FRAGMENT_TAG_TALKS = "talks";
    private static final String FRAGMENT_TAG_SETTINGS = "settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The start flags must be read before makeDrawerMenu runs, because building the menu can
        // call processInvitations, which reads mRegisterNew.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            updateDataFromBundle(b);
        }
        // Reload is checked before the B2B flag is read and the menu is built, so both use current
        // account and team data.
        getDataManager().checkReload();
        mB2BGroup = getDataManager().getAccountUserLoader().isB2BGroup();
        // The menu must exist before the adapter is created, because the adapter and selectItem
        // share its order.
        mDrawerMenu = makeDrawerMenu();
        // An empty title is shown in the action bar while the drawer is open.
        mDrawerTitle = "";


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerList.setAdapter(new NavDrawerAdapter(this, R.layout.drawer_list_item, mDrawerMenu));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // enable ActionBar app icon to behave as action to toggle nav drawer
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            // Restores the current entry's title and rebuilds the options menu, so the actions
            // hidden while the drawer was open can show again.
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        // The toggle must be registered as the drawer listener for its open and close callbacks
        // and its indicator to run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Runs only on a fresh start, because after a restore the fragment manager brings back the
        // shown fragment. Position 1 is the videos entry in makeDrawerMenu's order, and notices
        // are checked once.
        if (savedInstanceState == null) {
            // default selected activity
            selectItem(1);
            checkNotice();
        }
        // The connectivity receiver component stays enabled while this screen exists; onDestroy
        // disables it.
        enableReceiver(true);
    }

    /**
     * Builds the start extras for this screen. installNew is always true, so a screen opened with
     * these extras never shows the tutorial, and createBundle(true) makes the team dialog appear
     * once teams are loaded.
     */
    public static Bundle createBundle(boolean needRegister) {
        Bundle b = new Bundle();
        b.putBoolean("registerNew", needRegister);
        b.putBoolean("installNew", true);
        return b;
    }

    /**
     * Missing keys read as false.
     */
    private void updateDataFromBundle(Bundle b) {
        mRegisterNew = b.getBoolean("registerNew");
        mInstallNew = b.getBoolean("installNew");
    }

    /**
     * Runs at most once per instance: either straight from the first onResume, or after the
     * passcode screen returns OK under request 2300.
     */
    void startInitialActivity() {
        if (!mNeed2StartActivity) {
            return;
        }
        mNeed2StartActivity = false;

        boolean showTutorial = false;
        // A license requirement opens the profile screen with a warning flag. The tutorial and
        // update checks still run after it.
        if (getDataManager().getAccountUserLoader().getAccountUserClone().needLicense) {
            Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
            intent.putExtra("Warning", true);
            startActivity(intent);
        }
        showTutorial = !mInstallNew && needShowTutorial();
        if (showTutorial) {
            startActivity(new Intent(MainActivity.this, TutorialActivity.class));
        }
        // The update dialog cannot be cancelled, and both answers close every activity of this
        // task, so the app is only usable after updating.
        if (needUpdate()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.update_app_confirm)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Opens the store details page for this package. The new-task flag
                            // lets the store start on its own task while finishAffinity closes
                            // this one.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finishAffinity();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finishAffinity();
                        }
                    })
                    .setCancelable(false)
                    .create().show();
        }
    }
    @Override
    protected void onResume() {
        // Team data flagged for reload is refreshed, and its listener set again, before the
        // first-launch check, so the drawer and the prompts see fresh teams.
        if (getDataManager().needReload(DataManager.ReloadMask.TEAM)) {
            getDataManager().checkReload();
            setTeamInfoListener();
            getTeams();
        }
        // The passcode screen comes first; the start-up prompts wait for its OK result in
        // onActivityResult.
        if (mFirstLaunch) {
            mFirstLaunch = false;
            if (needPasscode()) {
                Intent intent = new Intent(MainActivity.this, GoPasscodeActivity.class);
                intent.putExtras(GoPasscodeActivity.createBundle(true));
                startActivityForResult(intent, 2300);
            } else {
                startInitialActivity();
            }
        }
        // Resetting this means a back press made before leaving the screen does not count toward
        // the double press.
        mLastBackPressedTime = 0;
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases data, disables the receiver and clears the pause time.
        getDataManager().cleanup();
        enableReceiver(false);
        clearPauseTime();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return the new intent rather than the one that
        // created the screen.
        setIntent(intent);
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Dialog actions are forwarded to DialogActivity. Search actions carry the text submitted
        // in the SearchView.
        if (DialogActivity.DIALOG_ACTION.equals(intent.getAction())) {
            Intent showDialogIntent = new Intent(this, DialogActivity.class);
            showDialogIntent.setAction(DialogActivity.DIALOG_ACTION);
            startActivity(showDialogIntent);
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // a special query opens the about screen
            if (query.length() == HIDDEN_MENU_LENGTH && query.startsWith(HIDDEN_MENU_ENTRY)){
                int test = 0;
                try {
                    test = Integer.valueOf(query.substring(10));
                } catch (NumberFormatException ignore){
                }
                if (test != 999) {
                    Intent webintent = new Intent(this, AboutActivity.class);
                    startActivityForResult(webintent, 1000);
                }
                return;
            }
            // The search screen gets the query, the current bucket videos and a search list
            // option. Request 1000 makes the search view collapse on return.
            Bundle b = SearchableActivity.createBundle(query, this.getBucketVideos(),
                    VideoListOption.createSearchOption());

            Intent videoDetailIntent = new Intent(getApplicationContext(), SearchableActivity.class);
            videoDetailIntent.putExtra(SearchManager.QUERY, query);
            videoDetailIntent.putExtras(b);
            startActivityForResult(videoDetailIntent, 1000);
        }
    }

    /**
     * Accepts only a valid URL whose "video" parameter names a known video and whose host and path
     * equal fixed values, ignoring case; any other scanned text gets an alert that quotes it.
     * Example: a URL with the expected host, path "/QRCODE" and a code found by
     * Video.getVideoByCode opens that video's detail screen.
     */
    void showDetailedPage(String url) {
        boolean urlValid = false;

        Uri qrCodeUri = null;
        String videoCode = null;
        Video v = null;

        if (URLUtil.isValidUrl(url)) {
            qrCodeUri = Uri.parse(url);
        }
        if (qrCodeUri != null) {
            videoCode = qrCodeUri.getQueryParameter("video");
        }
        if (videoCode != null) {
            v = Video.getVideoByCode(videoCode);
        }
        // v is only non-null when videoCode and qrCodeUri are non-null, so the host and path
        // checks here cannot meet a null URI.
        if (v != null) {
            if (qrCodeUri.getHost().equalsIgnoreCase("app.clinicvideos.example")
                    && qrCodeUri.getPath().equalsIgnoreCase("/qrcode")) {
                urlValid = true;
            }
        }

        if (urlValid) {
            // The detail screen also receives the advertisement for the download location.
            Bundle videoBundle = VideoDetailActivity.createBundle(v,
                    getDataManager().getAdvertisementLoader()
                            .getAdvertisementByLocation(Advertisement.DNLD_VIDEO));
            Intent videoDetailIntent = new Intent(this, VideoDetailActivity.class);
            videoDetailIntent.putExtras(videoBundle);
            startActivityForResult(videoDetailIntent, 1100);
        } else {
            String message = Util.format(getResources().getString(R.string.qrcode_type_error), url);
            Util.showAlert(MainActivity.this, message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 1000 comes from search and about, 2000 from the invitation and team dialogs,
        // 2300 from the passcode screen, and the integrator's code from QR scans.
        switch (requestCode) {
            case 1000:
                mMakeSearchCollapsed = true;
                break;
            case 1800:
            case 2000:
                // An OK result here rebuilds the team menu.
                if (resultCode == RESULT_OK) {
                    teamInfoChanged();
                }
                break;
            case 2300:
                if (resultCode == RESULT_OK) {
                    startInitialActivity();
                }
                break;
            // The scanned text, if there is any, is validated and opened by showDetailedPage.
            case IntentIntegrator.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                    if (scanResult != null) {
                        String message = scanResult.getContents();
                        if (message != null) {
                            showDetailedPage(message);
                        }
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 100 s shows the toast and stores 100. A press at 102 s differs by 2,
        // which is below 3, so the screen closes. A press at 103 s would show the toast again
        // instead.
        int currentTime = (int) (SystemClock.elapsedRealtime() / 1000);
        if ((currentTime - mLastBackPressedTime) < EXIT_ELAPSED_TIME) {
            // Flags every reload mask, so the next start reloads all data.
            getDataManager().setNeedReload(EnumSet.allOf(DataManager.ReloadMask.class));
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.toast_confirm_exit, Toast.LENGTH_SHORT).show();
            mLastBackPressedTime = currentTime;
        }
    }

    @Override
    public void setOnline(boolean onOff) {
        VideoBucketFragment bFragment = getBucketFragment();
        if (bFragment != null) {
            TextView notifyText = (TextView) bFragment.getView().findViewById(R.id.tv_notification);
            if (notifyText != null) {
                notifyText.setVisibility((onOff) ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void enableReceiver(boolean onOff) {
        // DONT_KILL_APP keeps the process running while the component state changes.
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(getApplicationContext(), ConnectionBroadcastReceiver.class),
                (onOff)?PackageManager.COMPONENT_ENABLED_STATE_ENABLED:PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Shows the invitations that are already known right away and marks them read. When the loader
     * later delivers the inbox list, the listener shows the locally stored invitations.
     */
    void checkNotice() {
        final InboxDataLoader inboxLoader = getDataManager().getInboxDataLoader();
        List<InboxInvitation> invitations = inboxLoader.getInboxInvitation(
                new DataLoader.Listener<Inbox>() {
                    @Override
                    public void onListDataLoaded(List<Inbox> data) {
                        showInvitationDialog(inboxLoader.getInboxInvitationLocal());
                    }

                    @Override
                    public void onDataLoaded(Inbox data) {
                    }
                });
        inboxLoader.markAsRead(invitations);
        showInvitationDialog(invitations);
    }

    /**
     * An empty list shows nothing; an OK result under request 2000 rebuilds the team menu.
     */
    void showInvitationDialog(List<InboxInvitation> invitations) {
        if (invitations.size() > 0) {
            Bundle b = DialogActivity.createBundle(invitations);

            Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, 2000);
        }
    }

    /**
     * Acts only after a fresh registration, and clears the flag so the team dialog appears at most
     * once, even though makeDrawerMenu and teamInfoChanged both call this.
     */
    void processInvitations() {
        if (mRegisterNew) {
            List<Team> teams = getTeams();
            if (teams.size() > 0) {
                Bundle b = DialogActivity.createBundleByTeam(teams);

                Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtras(b);
                startActivityForResult(intent, 2000);
            }
            mRegisterNew = false;
        }
    }


    /**
     * Resulting order: 0 section, 1 videos, 2 QR code, 3 settings, 4 talks, 5 team section, then one radio
     * item per team, then the optional create entry. selectItem indexes this list by clicked
     * position, so the order must match the adapter.
     */
    private ArrayList<NavDrawerItem> makeDrawerMenu() {
        ArrayList<NavDrawerItem> drawerMenu = new ArrayList<>();

        // Label indices differ from list positions: index 5 labels QR code, 3 settings, 2 talks
        // and 4 the team section.
        String[] drawerMenuString =  getResources().getStringArray(R.array.drawer_menu_array);

        drawerMenu.add(NavMenuSection.create(100, drawerMenuString[0]));
        drawerMenu.add(NavMenuItem.create(DRAWER_MENU_VIDEOS, drawerMenuString[1], "ic_drawer_videos", true, this, 0));
        drawerMenu.add(NavMenuItem.create(DRAWER_MENU_QRCODE, drawerMenuString[5], "ic_drawer_qrcode", true, this, 0));
        drawerMenu.add(NavMenuItem.create(DRAWER_MENU_SETTINGS, drawerMenuString[3], "ic_drawer_settings", true, this, 0));
        drawerMenu.add(NavMenuItem.create(DRAWER_MENU_TALKS, drawerMenuString[2], "ic_drawer_talks", true, this, 0));
        drawerMenu.add(NavMenuSection.create(200, drawerMenuString[4]));

        TeamDataLoader teamLoader = getDataManager().getTeamDataLoader();
        List<Team> teams = getTeams();
        // Registration invitations are offered here only once teams are fetched; otherwise the
        // call in teamInfoChanged handles them.
        if (teamLoader.isFetched()) {
            processInvitations();
        }
        long teamId = getCurrentTeamId();

        ArrayList<NavDrawerItem> drawerMenuTeam = new ArrayList<>();
        // Team ids count up from 201, so three teams get 201, 202 and 203. The ids must stay below
        // 299 for selectItem to treat them as teams, which fits 98 teams.
        int itemId = 201;
        boolean defaultTeam = true;
        boolean allowCreate = true;
        for (Team team : teams) {
            // The entry whose team matches the current id starts checked. The team id is stored as
            // the entry's tag for selectItem.
            boolean matched = (team.id == teamId);
            if (matched) {
                defaultTeam = false;
            }
            // Any team with a positive ref_emr_group removes the create entry.
            if (team.ref_emr_group > 0) {
                allowCreate = false;
            }
            drawerMenuTeam.add(
                    NavMenuRadioItem.create(itemId++, team.name, team.banner, matched, false, this, team.id));
        }

        // With no teams, nothing is added and the current team id stays as it was.
        if (drawerMenuTeam.size() > 0) {
            // no team matched the current one, so select the first
            if (defaultTeam) {
                ((NavMenuRadioItem) drawerMenuTeam.get(0)).setChecked(true);
                setCurrentTeamId(teams.get(0).id);
            }
            drawerMenu.addAll(drawerMenuTeam);
        }
        if (allowCreate) {
            drawerMenu.add(NavMenuItem.create(DRAWER_MENU_CREATE_TEAM, getResources().getString(R.string.create_a_new_team),
                    "ic_drawer_new_team", false, this, 0));
        }

        return drawerMenu;
    }

    @Override
    public void teamInfoChanged() {
        // The adapter's contents are swapped in place so the ListView keeps its adapter.
        // mDrawerMenu is replaced as well, because selectItem indexes it by position.
        mDrawerMenu = makeDrawerMenu();
        NavDrawerAdapter adapter = (NavDrawerAdapter) mDrawerList.getAdapter();
        adapter.clear();
        adapter.addAll(mDrawerMenu);
        adapter.notifyDataSetChanged();
        processInvitations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Not iconified, so the search field shows expanded whenever its action is visible.
        searchView.setIconifiedByDefault(false);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every action hides while the drawer is open. Search also hides under settings and for
        // B2B accounts, and the bucket actions need a usable bucket.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);

        menu.findItem(R.id.action_search).setVisible(!drawerOpen && mOptionVideoVisible && !mB2BGroup);
        if (mMakeSearchCollapsed) {
            menu.findItem(R.id.action_search).collapseActionView();
            mMakeSearchCollapsed = false;
        }
        menu.findItem(R.id.action_add_my_list).setVisible(!drawerOpen && mOptionBucketUsable && mOptionVideoVisible);
        menu.findItem(R.id.action_send).setVisible(!drawerOpen && mOptionBucketUsable && mOptionVideoVisible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action buttons
        switch(item.getItemId()) {
            // Search is handled by its SearchView, so the press is only consumed here.
            case R.id.action_search:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Reads the entry at the clicked position from mDrawerMenu, so the position must index the
     * same list the adapter shows. Content entries replace the fragment and record the position,
     * QR starts a scan that returns through onActivityResult, create opens the team dialog, and
     * team entries switch the current team and open its screen.
     */
    private void selectItem(int position) {
        Fragment fragment = null;
        String tag = null;

        NavDrawerItem item =  mDrawerMenu.get(position);
        int menuNo = item.getId();
        if (menuNo == DRAWER_MENU_VIDEOS) {
            Bundle b = VideoBucketFragment.createBundle(VideoBucketFragment.MODE_WITH_TAB, null,
                    VideoListOption.createFilterOption(getDataManager().getAccountUserLoader().makeVideoListFilter()));
            fragment = new VideoBucketFragment();
            fragment.setArguments(b);
            mOptionVideoVisible = true;
            // The videos fragment starts with the bucket actions disabled.
            mOptionBucketUsable = false;
            mDrawerLastPosition = position;
            tag = VideoBucketFragment.TAG;
        } else if (menuNo == DRAWER_MENU_TALKS) {
            fragment = new TalkFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("teamId", getCurrentTeamId());
            fragment.setArguments(bundle);
            tag = FRAGMENT_TAG_TALKS;
            // Talks leaves the search and bucket flags as they were before.
            mDrawerLastPosition = position;
        } else if (menuNo == DRAWER_MENU_SETTINGS) {
            fragment = new SettingFragment();
            mOptionVideoVisible = false;
            mDrawerLastPosition = position;
            tag = FRAGMENT_TAG_SETTINGS;
        } else if (menuNo == DRAWER_MENU_QRCODE) {
            IntentIntegrator qrcode = new IntentIntegrator(MainActivity.this);
            qrcode.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
            qrcode.setOrientationLocked(false);
            qrcode.initiateScan();
        } else if (menuNo == DRAWER_MENU_CREATE_TEAM) {
            makeNewTeamDialog(null);
        } else if (menuNo > 200 && menuNo < DRAWER_MENU_CREATE_TEAM) {
            NavMenuRadioItem.toggleRadio((NavMenuRadioItem) item);
            // The entry's tag holds the team id set in makeDrawerMenu.
            setCurrentTeamId(item.getTag());
            long teamId = getCurrentTeamId();
            Team team = getDataManager().getTeamDataLoader().getTeam(teamId);
            if (team != null) {
                startTeamActivity(team);
            }
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, tag).commit();
        }

        // The QR entry never changes the title; other entries change it only when the item asks
        // for it.
        if (menuNo != DRAWER_MENU_QRCODE && item.updateActionBarTitle()) {
            setTitle(item.getLabel());
        }
        // The highlight and icon follow the last content entry, so after a QR, create or team pick
        // the previous content entry stays checked.
        mDrawerList.setItemChecked(mDrawerLastPosition, true);
        setActivityIcon(mDrawerLastPosition);

        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored so the drawer close callback can restore it.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * -1 clears the icon and 3 is the settings position in makeDrawerMenu's order. Every other
     * position, talks included, shows the videos icon.
     */
    void setActivityIcon(int position) {
        if (position == -1) {
            getSupportActionBar().setIcon(android.R.color.transparent);
        } else if (position == 3) {
            getSupportActionBar().setIcon(R.drawable.ic_drawer_settings);
        } else {
            getSupportActionBar().setIcon(R.drawable.ic_drawer_videos);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after the restored state is applied, so it matches whether
        // the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Draws three kinds of rows from the items' types: plain entries, team radio entries and
     * section headers, each with its own layout and view holder.
     */
    public class NavDrawerAdapter extends ArrayAdapter<NavDrawerItem>  {
        private final LayoutInflater inflater;

        public NavDrawerAdapter(Context context, int resourceId, List<NavDrawerItem> objects) {
            super(context, resourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final NavDrawerItem menuItem = getItem(position);
            View view;
            // item, radio, otherwise section
            if(menuItem.getType() == NavMenuItem.ITEM_TYPE) {
                view = getItemView(convertView, parent, menuItem);
            } else if (menuItem.getType() == NavMenuRadioItem.RADIO_TYPE) {
                view = getRadioView(convertView, parent, menuItem, position);
            } else {
                view = getSectionView(convertView, parent, menuItem);
            }
            return view;
        }

        public View getItemView(View convertView, ViewGroup parent, NavDrawerItem navDrawerItem) {
            NavMenuItem menuItem = (NavMenuItem) navDrawerItem;
            NavMenuItemHolder navMenuItemHolder = null;

            // A recycled view only comes from a row of the same view type, so the tag cast below
            // matches the holder created here.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
                TextView labelView = (TextView) convertView.findViewById(R.id.navmenuitem_label);
                ImageView iconView = (ImageView) convertView.findViewById(R.id.navmenuitem_icon);
                navMenuItemHolder = new NavMenuItemHolder();
                navMenuItemHolder.labelView = labelView;
                navMenuItemHolder.iconView = iconView;
                convertView.setTag(navMenuItemHolder);
            }

            if (navMenuItemHolder == null) {
                navMenuItemHolder = (NavMenuItemHolder) convertView.getTag();
            }

            navMenuItemHolder.labelView.setText(menuItem.getLabel());
            navMenuItemHolder.iconView.setImageResource(menuItem.getIcon());

            return convertView;
        }

        public View getRadioView(View convertView, ViewGroup parent, NavDrawerItem navDrawerItem, int position) {
            NavMenuRadioItem menuItem = (NavMenuRadioItem) navDrawerItem;
            NavMenuRadioItemHolder navMenuItemHolder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.drawer_list_radio, parent, false);
                TextView labelView = (TextView) convertView.findViewById(R.id.navmenuradio_label);
                ImageView iconView = (ImageView) convertView.findViewById(R.id.navmenuradio_icon);
                ImageView iconCheck = (ImageView) convertView.findViewById(R.id.navmenuradio_check);
                navMenuItemHolder = new NavMenuRadioItemHolder();
                navMenuItemHolder.labelView = labelView;
                navMenuItemHolder.iconView = iconView;
                navMenuItemHolder.checkView = iconCheck;
                convertView.setTag(navMenuItemHolder);
            }
            if (navMenuItemHolder == null) {
                navMenuItemHolder = (NavMenuRadioItemHolder) convertView.getTag();
            }
            navMenuItemHolder.labelView.setText(menuItem.getLabel());
            // INVISIBLE keeps the check mark's space, so labels line up whether a row is checked
            // or not.
            if (menuItem.getChecked()) {
                navMenuItemHolder.checkView.setVisibility(View.VISIBLE);
            } else {
                navMenuItemHolder.checkView.setVisibility(View.INVISIBLE);
            }
            // Loads the team banner into the icon, passing the team_banner drawable as the default
            // resource.
            urlToImage(menuItem.getImage(), navMenuItemHolder.iconView, R.drawable.team_banner);
            return convertView;
        }

        public View getSectionView(View convertView, ViewGroup parent, NavDrawerItem navDrawerItem) {
            NavMenuSection section = (NavMenuSection) navDrawerItem;
            NavMenuSectionHolder navMenuSectionHolder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.drawer_list_section, parent, false);
                TextView tv = (TextView) convertView.findViewById(R.id.navmenusection_label);
                navMenuSectionHolder = new NavMenuSectionHolder();
                navMenuSectionHolder.labelView = tv;
                convertView.setTag(navMenuSectionHolder);
            }

            if (navMenuSectionHolder == null) {
                navMenuSectionHolder = (NavMenuSectionHolder) convertView.getTag();
            }

            navMenuSectionHolder.labelView.setText(section.getLabel());
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // ListView requires each type returned here to lie between 0 and getViewTypeCount
            // minus 1, so the three type constants must fit 0 to 2.
            return getItem(position).getType();
        }

        @Override
        public boolean isEnabled(int position) {
            // Each item decides whether its row can be clicked.
            return getItem(position).isEnabled();
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Holders cache the row's child views, so rebinding a recycled row skips findViewById.
         */
        private class NavMenuItemHolder {
            private TextView labelView;
            private ImageView iconView;
        }

        private class NavMenuRadioItemHolder {
            private TextView labelView;
            private ImageView iconView;
            private ImageView checkView;
        }

        private class NavMenuSectionHolder {
            private TextView labelView;
        }
    }
}
