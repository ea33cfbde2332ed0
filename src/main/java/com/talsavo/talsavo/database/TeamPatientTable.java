/*
 * Stores TeamPatient records, with parent, account, alias and memo, in the team_patients table.
 * putAllData upserts a batch keyed on _id, putData inserts one record, and getAllData rebuilds
 * records with cursorToTeamPatient. Unlike TeamMemberTable, neither write reads the filter
 * argument.
 */
package com.talsavo.talsavo.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsavo.talsavo.models.TeamPatient;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class TeamPatientTable extends Table<TeamPatient> {
    public static final String TABLE_NAME = "team_patients";
    public static final String TABLE_CREATE = "create table "+ TABLE_NAME
            +"("
            + "_id long primary key, "
            + "parent long, "
            + "account long, "
            + "alias text,"
            + "memo text"
            + ");";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_PARENT = "parent";
    private static final String COLUMN_ACCOUNT = "account";
    private static final String COLUMN_ALIAS = "alias";
    private static final String COLUMN_MEMO = "memo";

    /**
     * Projection for getAllData; its order is the column order cursorToTeamPatient reads, from 0
     * for _id through 4 for memo.
     */
    private final String[] allColumns = {
            COLUMN_ID,
            COLUMN_PARENT,
            COLUMN_ACCOUNT,
            COLUMN_ALIAS,
            COLUMN_MEMO
    };

    public TeamPatientTable(DBOpenHelper dbHelper) {
        super(dbHelper);
    }
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public TeamPatient getData() {
        return null;
    }
    @Override
    public List<TeamPatient> getAllData(String selection, String[] selectionArgs){
        List<TeamPatient> teamPatients = new ArrayList<TeamPatient>();
        Cursor cursor = query(allColumns, selection, selectionArgs);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TeamPatient teamPatient = cursorToTeamPatient(cursor);
            teamPatients.add(teamPatient);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return teamPatients;
    }

    @Override
    public void putAllData(List<TeamPatient> teamPatients, EnumSet<?> filter){
        for(TeamPatient teamPatient: teamPatients){
            // An id already stored is updated in place rather than duplicated, so sending the same
            // batch twice leaves one row per id.
            upsert(teamPatientToContentValues(teamPatient), "_id="+teamPatient.id);
        }
    }
    @Override
    public TeamPatient putData(TeamPatient teamPatient, EnumSet<?> filter){
        // Insert only: if the id already exists, SQLiteDatabase.insert returns -1 and the stored
        // row stays as it was.
        insert(teamPatientToContentValues(teamPatient));
        return teamPatient;
    }

    private ContentValues teamPatientToContentValues(TeamPatient teamPatient) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_ID, teamPatient.id);
        values.put(COLUMN_PARENT, teamPatient.parent);
        values.put(COLUMN_ACCOUNT, teamPatient.account);
        values.put(COLUMN_ALIAS, teamPatient.alias);
        values.put(COLUMN_MEMO, teamPatient.memo);

        return values;
    }

    private TeamPatient cursorToTeamPatient(Cursor cursor) {
        TeamPatient teamPatient = new TeamPatient();

        int index = 0;
        teamPatient.id = cursor.getLong(index++);
        teamPatient.parent = cursor.getLong(index++);
        teamPatient.account = cursor.getLong(index++);
        teamPatient.alias = cursor.getString(index++);
        teamPatient.memo = cursor.getString(index++);

        return teamPatient;

    }

}
