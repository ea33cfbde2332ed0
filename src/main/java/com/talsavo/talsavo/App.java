package com.talsavo.talsavo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.libs.loader.RestClientVolley;

/**
 * Creates the REST client, the database helper and the DataManager, starts the data loading,
 * and keeps track of the activity in front.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {
    private DataManager mDataManager;
    private DBOpenHelper mDBHelper;
    private Activity mCurrentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        mDBHelper = new DBOpenHelper(this);
        mDataManager = new DataManager(new RestClientVolley(this), mDBHelper);
        mDataManager.init(this);
    }

    public DataManager getDataManager() {
        return mDataManager;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Tells the activity in front whether the server can be reached.
     */
    public void setOnline(boolean online) {
        if (mCurrentActivity instanceof BaseActivity) {
            ((BaseActivity) mCurrentActivity).setOnline(online);
        }
    }

    public void clearDB() {
        mDBHelper.clear();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
