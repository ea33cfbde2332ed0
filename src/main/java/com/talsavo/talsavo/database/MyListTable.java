/*
 * Persists MyList records in the mylists table of the local SQLite database, one row per list
 * holding its id, its name and its video ids packed into a blob. Writes go through the Table base
 * class: myListToContentValues builds the row, and upsert or delete applies it keyed on _id. Reads
 * run a query with allColumns as the projection and turn each row back into a MyList with
 * cursorToMyList. That reader goes by position, so allColumns order and cursorToMyList must change
 * together.
 */
package com.talsavo.talsavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.talsavo.talsavo.models.MyList;
import com.talsavo.libs.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class MyListTable extends Table<MyList> {
    public static final String TABLE_NAME = "mylists";
    public static final String TABLE_CREATE = "create table "+ TABLE_NAME
            +"("
            + "_id long primary key, "
            + "name text not null, "
            + "videos varbinary(1200)"
            + ");";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_VIDEOS = "videos";

    /**
     * Projection for every query here; its order fixes the cursor positions cursorToMyList reads:
     * 0 for id, 1 for name, 2 for videos.
     */
    private final String[] allColumns = {
            COLUMN_ID,
            COLUMN_NAME,
            COLUMN_VIDEOS,
    };

    public MyListTable(DBOpenHelper dbHelper) {
        super(dbHelper);
    }
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public MyList getData() {
        return null;
    }

    @Override
    public List<MyList> getAllData(String selection, String[] selectionArgs){
        List<MyList> myLists = new ArrayList<MyList>();
        Cursor cursor = query(allColumns, selection, selectionArgs);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MyList myList = cursorToMyList(cursor);
            myLists.add(myList);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return myLists;
    }

    @Override
    public void putAllData(List<MyList> myLists, EnumSet<?> filter){
        for(MyList myList: myLists){
            upsert(myListToContentValues(myList), "_id=" + myList.id);
        }
    }
    @Override
    public MyList putData(MyList myList, EnumSet<?> filter){
        upsert(myListToContentValues(myList), "_id=" + myList.id);
        return myList;
    }

    @Override
    public void deleteData(MyList myList){
        delete(COLUMN_ID + " = " + myList.id);
    }

    private ContentValues myListToContentValues(MyList myList) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_ID, myList.id);
        values.put(COLUMN_NAME, myList.name);
        try
        {
            // If packing fails, the videos column is left out of the values, so an upsert of an
            // existing row keeps its old blob.
            values.put(COLUMN_VIDEOS, Util.longArrayToBytes(myList.videos));
        } catch (IOException e) {
            Log.e(VideoTable.class.getSimpleName(), "can't convert to bytes array");
        }

        return values;
    }

    private MyList cursorToMyList(Cursor cursor) {
        MyList myList = new MyList();
        int index = 0;
        myList.id = cursor.getLong(index++);
        myList.name = cursor.getString(index++);
        try
        {
            myList.videos = Util.longArrayFromBytes(cursor.getBlob(index++));
        } catch (IOException e) {
            Log.e(VideoTable.class.getSimpleName(), "can't convert to int array");
        }
        return myList;
    }
}
