/*
 * Stores TeamMember records in the team_members table. Without a filter the full row is written,
 * by upsert for a list or by insert for one member. With a filter, updatePartial changes only the
 * authorization and send_cnt columns named by the filter's masks. getAllData reads rows back in
 * allColumns order through cursorToTeamMember.
 */
package com.talsavo.talsavo.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsavo.talsavo.models.TeamMember;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class TeamMemberTable extends Table<TeamMember> {
    public static final String TABLE_NAME = "team_members";
    public static final String TABLE_CREATE = "create table "+ TABLE_NAME
            +"("
            + "_id long primary key, "
            + "parent long, "
            + "account long, "
            + "msisdn text, "
            + "authorization int not null,"
            + "send_cnt int"
            + ");";

    private static final String COLUMN_ID = "_id";
    /**
     * This and COLUMN_SEND_COUNT are not private, so code outside this class can name them, for
     * example in a selection passed to getAllData.
     */
    public static final String COLUMN_PARENT = "parent";
    private static final String COLUMN_ACCOUNT = "account";
    private static final String COLUMN_MSISDN = "msisdn";
    private static final String COLUMN_AUTHORIZATION = "authorization";
    static final String COLUMN_SEND_COUNT = "send_cnt";

    /**
     * Query projection; cursorToTeamMember reads these six by position 0 to 5, so the order here
     * is the order it expects.
     */
    private final String[] allColumns = {
            COLUMN_ID,
            COLUMN_PARENT,
            COLUMN_ACCOUNT,
            COLUMN_MSISDN,
            COLUMN_AUTHORIZATION,
            COLUMN_SEND_COUNT
    };

    public TeamMemberTable(DBOpenHelper dbHelper) {
        super(dbHelper);
    }
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public TeamMember getData() {
        return null;
    }
    @Override
    public List<TeamMember> getAllData(String selection, String[] selectionArgs){
        List<TeamMember> teamMembers = new ArrayList<TeamMember>();
        Cursor cursor = query(allColumns, selection, selectionArgs);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TeamMember teamMember = cursorToTeamMember(cursor);
            teamMembers.add(teamMember);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return teamMembers;
    }

    @Override
    public void putAllData(List<TeamMember> teamMembers, EnumSet<?> filter){
        for(TeamMember teamMember: teamMembers){
            // The filter applies to the whole call, so a batch is either entirely full upserts or
            // entirely partial updates of the masked columns.
            if(filter == null)
                upsert(teamMemberToContentValues(teamMember), "_id="+teamMember.id);
            else
                updatePartial(teamMember, filter);
        }
    }
    @Override
    public TeamMember putData(TeamMember teamMember, EnumSet<?> filter){

        // With a filter nothing is inserted: a member whose id is not stored yet matches no row
        // and is left out.
        if(filter == null)
            insert(teamMemberToContentValues(teamMember));
        else
            updatePartial(teamMember, filter);

        return teamMember;
    }

    /**
     * Each mask adds its column; for example, a filter of only SEND_CNT writes send_cnt and leaves
     * authorization as stored. With neither mask present the values are empty, and
     * SQLiteDatabase.update rejects empty values with an IllegalArgumentException.
     */
    private void updatePartial(TeamMember teamMember, EnumSet<?> filter){
        ContentValues contentValues = new ContentValues();
        if( filter.contains(TeamMember.Mask.AUTHORIZATION) ){
            contentValues.put(COLUMN_AUTHORIZATION, teamMember.authorization);
        }
        if( filter.contains(TeamMember.Mask.SEND_CNT) ){
            contentValues.put(COLUMN_SEND_COUNT, teamMember.send_cnt);
        }
        update(contentValues, COLUMN_ID + "=" + teamMember.id);
    }

    @Override
    public void deleteData(TeamMember teamMember){
        // Removes at most one row, since _id is the primary key.
        delete(COLUMN_ID + " = " + teamMember.id);
    }

    private ContentValues teamMemberToContentValues(TeamMember teamMember) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_ID, teamMember.id);
        values.put(COLUMN_PARENT, teamMember.parent);
        values.put(COLUMN_ACCOUNT, teamMember.account);
        values.put(COLUMN_MSISDN, teamMember.msisdn);
        values.put(COLUMN_AUTHORIZATION, teamMember.authorization);
        values.put(COLUMN_SEND_COUNT, teamMember.send_cnt);

        return values;
    }

    private TeamMember cursorToTeamMember(Cursor cursor) {
        TeamMember teamMember = new TeamMember();
        int index = 0;
        teamMember.id = cursor.getLong(index++);
        teamMember.parent = cursor.getLong(index++);
        teamMember.account = cursor.getLong(index++);
        teamMember.msisdn = cursor.getString(index++);
        teamMember.authorization = cursor.getInt(index++);
        teamMember.send_cnt = cursor.getInt(index++);

        return teamMember;
    }
}
