package com.talsavo.talsavo.models;

import android.content.Context;

import com.talsavo.talsavo.R;

public class Category {

    // category name strings
    static String[] categories;

    // create category string
    public static String toString(Context context, char category) {
        // Loaded once from the first caller's resources and kept for later calls.
        if (categories == null)
            categories = context.getResources().getStringArray(R.array.video_category_array);

        // category code is a letter starting at 'a'
        int index = Character.toLowerCase(category) - 'a';
        // 'C' and 'c' both give index 2. Codes past the end of the array map to entry 10.
        if (index >= categories.length)
            index = 10;
        return categories[index];
    }

}
