/*
 * Steps through the tutorial pages from a string array, one at a time, with a single button that
 * reads next until the last page and then closes the screen. The tutorial is marked as seen in
 * onCreate, so leaving early still keeps it from showing at start again.
 */
package com.talsavo.talsavo.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;

/**
 * A few pages on how the app is used; once seen it is not shown at start again.
 */
public class TutorialActivity extends BaseActivity {
    private String[] mPages;
    private int mPage = 0;
    private TextView mPageView;
    private Button mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        showActionBar(false);

        mPages = getResources().getStringArray(R.array.tutorial_pages);
        mPageView = (TextView) findViewById(R.id.tutorial_page);
        mNextButton = (Button) findViewById(R.id.tutorial_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with three pages: on index 1 the tap moves to 2; on index 2 it finishes.
                if (mPage + 1 < mPages.length) {
                    mPage++;
                    showPage();
                } else {
                    finish();
                }
            }
        });
        showPage();
        getDataManager().getAccountUserLoader().setShowTutorial(false);
    }

    private void showPage() {
        mPageView.setText(mPages[mPage]);
        // The label turns to close on the last page; with only one page it reads close from the
        // start.
        mNextButton.setText(mPage + 1 < mPages.length ? R.string.next : R.string.button_close);
    }
}
