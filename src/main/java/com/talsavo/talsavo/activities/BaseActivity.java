package com.talsavo.talsavo.activities;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.talsavo.talsavo.App;
import com.talsavo.talsavo.DataManager;
import com.talsavo.talsavo.loaders.AccountDataLoader;
import com.talsavo.talsavo.models.Account;
import com.talsavo.talsavo.models.Inbox;
import com.talsavo.talsavo.models.InboxVideoRx;
import com.talsavo.talsavo.models.Team;
import com.talsavo.talsavo.models.Video;

/**
 * Base of the app's screens: access to the DataManager, images by URL, account names, the
 * analytics log, and the passcode lock after the app has been in the background.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Background time after which the passcode is asked again, in milliseconds.
     */
    static final long RELOCK_TIME = 5 * 60 * 1000;
    /**
     * elapsedRealtime when the last screen was paused; 0 when the app is unlocked.
     */
    private static long sPauseTime = 0;

    /**
     * The action bar's up button closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public DataManager getDataManager() {
        return ((App) getApplication()).getDataManager();
    }

    public void showActionBar(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (show)
                actionBar.show();
            else
                actionBar.hide();
        }
    }

    public static void clearPauseTime() {
        sPauseTime = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        sPauseTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sPauseTime != 0 && needPasscode()
                && SystemClock.elapsedRealtime() - sPauseTime > RELOCK_TIME) {
            Intent intent = new Intent(this, GoPasscodeActivity.class);
            intent.putExtras(GoPasscodeActivity.createBundle(true));
            startActivityForResult(intent, 2300);
        }
        sPauseTime = 0;
    }

    /**
     * Called when the server becomes reachable or unreachable.
     */
    public void setOnline(boolean online) {
    }

    /**
     * Called when the account's teams have changed.
     */
    public void teamInfoChanged() {
    }

    public boolean needPasscode() {
        return getDataManager().needPasscode();
    }

    public boolean needUpdate() {
        return getDataManager().needUpdate();
    }

    public boolean needShowTutorial() {
        return getDataManager().needShowTutorial();
    }

    public void urlToImage(String url, ImageView imageView, int defaultResId) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(defaultResId);
        } else {
            Glide.with(this).load(url).placeholder(defaultResId).error(defaultResId).into(imageView);
        }
    }

    public void teamToImage(Team team, ImageView imageView, int defaultResId) {
        urlToImage(team != null ? team.banner : null, imageView, defaultResId);
    }

    public void accountToImage(Account account, ImageView imageView, int defaultResId) {
        urlToImage(account != null ? account.picture : null, imageView, defaultResId);
    }

    public void updateAccountImage(long accountId, long teamId, ImageView imageView, int defaultResId) {
        accountToImage(findAccount(accountId, teamId), imageView, defaultResId);
    }

    /**
     * The nickname of a member of the team, or "" when the account is not known.
     */
    public String getAccountNickName(long accountId, long teamId) {
        Account account = findAccount(accountId, teamId);
        return account != null && account.nickName != null ? account.nickName : "";
    }

    private Account findAccount(long accountId, long teamId) {
        AccountDataLoader loader = getDataManager().getAccountsLoader();
        if (loader.getAccounts(teamId, false, null) == null)
            return null;
        return loader.idToAccount(accountId, teamId);
    }

    /**
     * The text of a message: the titles of the videos sent, or the message's own text.
     */
    public String getInboxContents(Inbox inbox) {
        if (inbox instanceof InboxVideoRx) {
            return Video.getVideoTitles(((InboxVideoRx) inbox).getVideoIds());
        }
        return inbox.content;
    }

    public void sendEventToTracker(String category, String action, String label, int value) {
        Log.i("Tracker", category + "/" + action + "/" + label + "/" + value);
    }

    public void sendViewToTracker(String screenName) {
        Log.i("Tracker", "view " + screenName);
    }
}
