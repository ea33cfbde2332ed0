/*
 * Stores DRM key records in the drm_key table, one row per MHI code, which is the text primary
 * key. Reads go through the inherited query with allColumns and then cursorToDrm. insert and
 * update get their values from drmToContentValues. updateData and deleteData find a row by writing
 * the escaped MHI code into the where clause. getStringData returns only the codes.
 */
package com.talsavo.talsavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.talsavo.talsavo.models.Drm;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class DrmKeyTable extends Table<Drm> {

    public static final String TABLE_NAME = "drm_key";
    private static final String COLUMN_MHI_CODE = "MHI_code";
    private static final String COLUMN_MHI_FILE = "mhi_file";
    private static final String COLUMN_KEY_ID = "key_id";

    /**
     * cursorToDrm reads by position: 0 code, 1 file, 2 key id.
     */
    private final String[] allColumns = {
            COLUMN_MHI_CODE,
            COLUMN_MHI_FILE,
            COLUMN_KEY_ID
    };

    /**
     * The code is the primary key, so a second row with the same code breaks the key constraint;
     * an existing entry is changed through updateData instead.
     */
    public static final String TABLE_CREATE = "create table " +
            TABLE_NAME + "(" +
            COLUMN_MHI_CODE + " text PRIMARY KEY not null, " +
            COLUMN_MHI_FILE + " text not null, " +
            COLUMN_KEY_ID + " text not null " + ");";

    public DrmKeyTable(DBOpenHelper helper) {
        super(helper);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Drm getData() {
        return null;
    }

    /**
     * Returns an empty list when nothing matches, because moveToFirst on an empty cursor leaves it
     * after the last row.
     */
    @Override
    public List<Drm> getAllData(String selection, String[] args) {
        List<Drm> data = new ArrayList<>();

        Cursor cursor = query(allColumns, selection, args);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Drm item = cursorToDrm(cursor);
            data.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        return data;
    }

    @Override
    public void putAllData(List<Drm> data, EnumSet<?> mask) {
    }

    @Override
    public Drm putData(Drm data, EnumSet<?> mask) {
        insert(drmToContentValues(data));
        return null;
    }

    /**
     * Passes no selection to query and keeps only getMHI_code from each row, in cursor order; an
     * empty table gives an empty list.
     */
    @Override
    public List<String> getStringData() {
        List<String> data = new ArrayList<>();
        Cursor cursor = this.query(allColumns, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Drm item = cursorToDrm(cursor);
            data.add(item.getMHI_code());
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    /**
     * sqlEscapeString wraps the code in single quotes and doubles any quote inside it, so ab'c
     * becomes 'ab''c' and can be put straight into the where clause.
     */
    @Override
    public void updateData(Drm data) {
        this.update(drmToContentValues(data),
                COLUMN_MHI_CODE + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(data.getMHI_code())));
    }

    /**
     * Finds the row with the same escaped match on the code as updateData.
     */
    @Override
    public void deleteData(Drm data) {
        this.delete(COLUMN_MHI_CODE + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(data.getMHI_code())));
    }

    /**
     * The code column is written as well, so an update made with these values also rewrites the
     * key to the value the Drm holds.
     */
    private ContentValues drmToContentValues(Drm v) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MHI_CODE, v.getMHI_code());
        values.put(COLUMN_MHI_FILE, v.getMHI_file());
        values.put(COLUMN_KEY_ID, v.getKey_id());

        return values;
    }

    private Drm cursorToDrm(Cursor cursor) {
        Drm item = new Drm();

        item.setMHI_code(cursor.getString(0));
        item.setMHI_file(cursor.getString(1));
        item.setKey_id(cursor.getString(2));
        return item;
    }
}
