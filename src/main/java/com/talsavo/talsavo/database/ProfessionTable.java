/*
 * Stores Profession records, an id and a name each, in the professions table. putAllData upserts
 * each record by id while putData only inserts, and getAllData maps each queried row back through
 * cursorToProfession.
 */
package com.talsavo.talsavo.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsavo.talsavo.models.Profession;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ProfessionTable extends Table<Profession> {
    public static final String TABLE_NAME = "professions";
    public static final String TABLE_CREATE = "create table "+ TABLE_NAME
            +"("
            + "_id int primary key, "
            + "name text not null"
            + ");";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";

    private final String[] allColumns = {
            COLUMN_ID,
            COLUMN_NAME
    };

    public ProfessionTable(DBOpenHelper dbHelper) {
        super(dbHelper);
    }
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Profession getData() {
        return null;
    }

    @Override
    public List<Profession> getAllData(String selection, String[] selectionArgs){
        // With no rows, moveToFirst leaves the cursor after the last row, so an empty list is
        // returned.
        List<Profession> professions = new ArrayList<Profession>();
        Cursor cursor = query(allColumns, selection, selectionArgs);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Profession profession = cursorToProfession(cursor);
            professions.add(profession);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return professions;
    }

    @Override
    public void putAllData(List<Profession> professions, EnumSet<?> filter){
        for(Profession profession: professions){
            upsert(professionToContentValues(profession), "_id="+profession.id);
        }
    }
    @Override
    public Profession putData(Profession profession, EnumSet<?> filter){
            // This is a plain insert: SQLiteDatabase.insert returns -1 instead of writing when the
            // id already exists, so an existing row is left as it was.
            insert(professionToContentValues(profession));
        return profession;
    }

    private ContentValues professionToContentValues(Profession profession) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_ID, profession.id);
        values.put(COLUMN_NAME, profession.name);

        return values;
    }

    private Profession cursorToProfession(Cursor cursor) {
        int index = 0;
        // Java evaluates arguments left to right, so getInt gets position 0 (_id) and getString
        // gets position 1 (name), matching allColumns.
        return new Profession(cursor.getInt(index++), cursor.getString(index++));
    }
}
