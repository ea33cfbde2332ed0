/*
 * Multi-choice list of video languages whose chosen codes are stored as one string in the UserInfo
 * preferences under PREF_KEY. getVideoLanguages reads that string for any caller, onCreate uses it
 * to check rows, and finish writes the checked rows back, so the choice is saved whichever way the
 * screen is closed. Display names and codes come from two resource arrays matched by position.
 */
package com.talsavo.talsavo.activities.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.libs.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The languages of the recommended videos. Nothing chosen means every language.
 */
public class VideoLanguagesActivity extends BaseActivity {
    static final String PREF_KEY = "videoLanguages";

    private ListView mListView;
    private String[] mCodes;

    /**
     * The chosen language codes, or null for all languages.
     */
    public static String[] getVideoLanguages(Context context) {
        // A missing key reads as the empty string; whatever array that converts to, only a
        // non-empty one is returned, otherwise null.
        String stored = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString(PREF_KEY, "");
        String[] languages = Util.convertStringToArray(stored);
        return languages.length > 0 ? languages : null;
    }

    static boolean setVideoLanguages(Context context, List<String> languages) {
        SharedPreferences.Editor editor = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
        editor.putString(PREF_KEY, Util.convertArrayToString(languages.toArray(new String[0])));
        // commit writes synchronously and reports success; finish does not use the result.
        return editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_video_languages);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_video_languages);

        // mCodes[i] must line up with the names array at index i, since a list position indexes
        // both.
        mCodes = getResources().getStringArray(R.array.video_language_codes);
        mListView = (ListView) findViewById(R.id.video_languages_listview);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice,
                getResources().getStringArray(R.array.video_language_names)));
        String[] chosen = getVideoLanguages(this);
        // With null stored, meaning all languages, no row is checked, which matches the rule that
        // nothing chosen means every language.
        if (chosen != null) {
            List<String> chosenList = Arrays.asList(chosen);
            for (int i = 0; i < mCodes.length; i++) {
                mListView.setItemChecked(i, chosenList.contains(mCodes[i]));
            }
        }
    }

    /**
     * The choice is stored when the screen closes.
     */
    @Override
    public void finish() {
        List<String> languages = new ArrayList<>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        // Unchecking every row stores an empty list, which getVideoLanguages then reports as null,
        // so all languages.
        for (int i = 0; i < mCodes.length; i++) {
            if (checked.get(i))
                languages.add(mCodes[i]);
        }
        setVideoLanguages(this, languages);
        super.finish();
    }
}
