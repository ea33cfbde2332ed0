/*
 * A row layout for multiple-choice lists that shows its checked state by swapping its background
 * between the color it had when first built and the row_selected color. Both colors are static,
 * captured by the first instance created, and shared by every later one.
 */
package com.talsavo.talsavo.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.talsavo.talsavo.R;

/**
 * Custom RelativeLayout to use with ChoiceMode = MULTIPLE_CHOICE for ListView.
 *
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private boolean mChecked;
    /**
     * A value of -1 means not yet captured; since the fields are static, the first row's
     * background sets the unchecked color for all rows.
     */
    private static int originalColor = -1;
    private static int selectedColor = -1;

    public CheckableRelativeLayout(Context context) {
        super(context);
        saveBackgroundColor();
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        saveBackgroundColor();
    }

    /**
     * The background is read only while originalColor is still -1; a row without a color
     * background keeps a transparent one.
     */
    private void saveBackgroundColor(){
        if(originalColor == -1){
            Drawable background = getBackground();
            if (background instanceof ColorDrawable)
                originalColor = ((ColorDrawable) background).getColor();
            else
                originalColor = 0;
        }
        if(selectedColor == -1){
            selectedColor = getResources().getColor(R.color.row_selected);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        // The background becomes a plain color either way, so a row whose background was not a
        // color turns transparent once it is unchecked.
        setBackgroundColor(mChecked ?
            selectedColor : originalColor);
    }

    @Override
    public void toggle() {
        // Going through setChecked keeps the background in step with the flag.
        setChecked(!mChecked);
    }
}
