/*
 * Stores Specialty records, each with id, sgroup and name, in the specialties table. putAllData
 * upserts each record keyed on _id, putData only inserts, and getAllData rebuilds records through
 * cursorToSpecialty, which reads columns by position.
 */
package com.talsavo.talsavo.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsavo.talsavo.models.Specialty;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class SpecialtyTable extends Table<Specialty> {
    public static final String TABLE_NAME = "specialties";
    public static final String TABLE_CREATE = "create table "+ TABLE_NAME
            +"("
            + "_id int primary key, "
            + "sgroup int not null, "
            + "name text not null"
            + ");";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_SGROUP = "sgroup";
    private static final String COLUMN_NAME = "name";

    /**
     * Projection for getAllData; cursorToSpecialty reads position 0 as id, 1 as sgroup and 2 as
     * name, so this order must match it.
     */
    private final String[] allColumns = {
            COLUMN_ID,
            COLUMN_SGROUP,
            COLUMN_NAME
    };

    public SpecialtyTable(DBOpenHelper dbHelper) {
        super(dbHelper);
    }
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Specialty getData() {
        return null;
    }

    @Override
    public List<Specialty> getAllData(String selection, String[] selectionArgs){
        List<Specialty> specialties = new ArrayList<Specialty>();
        Cursor cursor = query(allColumns, selection, selectionArgs);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Specialty specialty = cursorToSpecialty(cursor);
            specialties.add(specialty);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return specialties;
    }

    @Override
    public void putAllData(List<Specialty> specialties, EnumSet<?> filter){
        for(Specialty specialty: specialties){
            // Each record is inserted if its id is new and otherwise updated in place by the _id
            // condition.
            upsert(specialtyToContentValues(specialty), "_id="+specialty.id);
        }
    }
    @Override
    public Specialty putData(Specialty specialty, EnumSet<?> filter){
            // Insert only: for an id that already exists, SQLiteDatabase.insert returns -1 and the
            // stored row is unchanged.
            insert(specialtyToContentValues(specialty));
        return specialty;
    }

    private ContentValues specialtyToContentValues(Specialty specialty) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_ID, specialty.id);
        values.put(COLUMN_SGROUP, specialty.sgroup);
        values.put(COLUMN_NAME, specialty.name);

        return values;
    }

    private Specialty cursorToSpecialty(Cursor cursor) {
        Specialty specialty = new Specialty();

        int index = 0;
        specialty.id = cursor.getInt(index++);
        specialty.sgroup = cursor.getInt(index++);
        specialty.name = cursor.getString(index++);

        return specialty;
    }
}
