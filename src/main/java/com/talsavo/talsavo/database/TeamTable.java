/*
 * Maps Team objects to and from rows of the teams table through the query, insert, update, upsert
 * and delete helpers inherited from Table. Writes go through teamToContentValues, which fills
 * every column, or through updatePartial, which fills only the columns whose mask flags are set.
 * Reads go through cursorToTeam, which reads columns by position, so allColumns and cursorToTeam
 * must keep the same column order. The created and updated dates are turned into text with
 * getSqlDate on the way in and parsed back with getDate on the way out.
 */
package com.talsavo.talsavo.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsavo.talsavo.models.Team;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class TeamTable extends Table<Team> {

    public static final String TABLE_NAME = "teams";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_OWNER = "owner";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_DESCRIPTION = "description";
    private static final String COLUMN_BANNER = "banner";
    private static final String COLUMN_MESSAGE_PERIOD = "message_period";
    private static final String COLUMN_EMR_GROUP = "emr_group";
    private static final String COLUMN_OPTIONS = "options";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_PHONE_NUMBER = "phone_number";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_LATITUDE = "latitude";
    private static final String COLUMN_LONGITUDE = "longitude";
    private static final String COLUMN_ZOOM = "zoom";
    private static final String COLUMN_CREATED = "created";
    private static final String COLUMN_UPDATED = "updated";

    /**
     * Projection passed to every query. Its order fixes the cursor indices used in cursorToTeam,
     * so id is 0, name is 2, latitude is 11 and updated is 15.
     */
    private final String[] allColumns =
            {
                    TeamTable.COLUMN_ID,
                    TeamTable.COLUMN_OWNER,
                    TeamTable.COLUMN_NAME,
                    TeamTable.COLUMN_DESCRIPTION,
                    TeamTable.COLUMN_BANNER,
                    TeamTable.COLUMN_MESSAGE_PERIOD,
                    TeamTable.COLUMN_EMR_GROUP,
                    TeamTable.COLUMN_OPTIONS,
                    TeamTable.COLUMN_URL,
                    TeamTable.COLUMN_PHONE_NUMBER,
                    TeamTable.COLUMN_ADDRESS,
                    TeamTable.COLUMN_LATITUDE,
                    TeamTable.COLUMN_LONGITUDE,
                    TeamTable.COLUMN_ZOOM,
                    TeamTable.COLUMN_CREATED,
                    TeamTable.COLUMN_UPDATED
            };

    /**
     * The owner, name, created and updated columns are declared not null, so a full write must
     * carry values for all four. Partial updates never touch these four columns.
     */
    public static final String TABLE_CREATE = "create table "
            + TeamTable.TABLE_NAME + "("
            + TeamTable.COLUMN_ID + " long primary key, "
            + TeamTable.COLUMN_OWNER + " long not null, "
            + TeamTable.COLUMN_NAME + " text not null, "
            + TeamTable.COLUMN_DESCRIPTION + " text, "
            + TeamTable.COLUMN_BANNER + " text, "
            + TeamTable.COLUMN_MESSAGE_PERIOD + " int, "
            + TeamTable.COLUMN_EMR_GROUP + " long, "
            + TeamTable.COLUMN_OPTIONS + " int, "
            + TeamTable.COLUMN_URL + " text, "
            + TeamTable.COLUMN_PHONE_NUMBER + " text, "
            + TeamTable.COLUMN_ADDRESS + " text, "
            + TeamTable.COLUMN_LATITUDE + " real, "
            + TeamTable.COLUMN_LONGITUDE + " real, "
            + TeamTable.COLUMN_ZOOM + " real, "
            + TeamTable.COLUMN_CREATED + " datetime not null, "
            + TeamTable.COLUMN_UPDATED + " datetime not null);";

    public TeamTable(DBOpenHelper helper) {
        super(helper);
    }

    @Override
    public String getTableName() {
        return TeamTable.TABLE_NAME;
    }

    /**
     * Queries allColumns with the given selection and args, then converts each row in turn. On an
     * empty result isAfterLast is already true after moveToFirst, so the loop never runs and an
     * empty list is returned. The cursor is closed before returning.
     */
    @Override
    public List<Team> getAllData(String selection, String[] selectionArgs) {
        List<Team> teams = new ArrayList<>();
        Cursor cursor = query(allColumns, selection, selectionArgs);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            teams.add(cursorToTeam(cursor));
            cursor.moveToNext();
        }

        cursor.close();
        return teams;
    }

    /**
     * Writes every team in full and ignores the mask. Each upsert is keyed by the clause "_id="
     * plus the team id, for example "_id=42". An empty list writes nothing.
     */
    @Override
    public void putAllData(List<Team> teams, EnumSet<?> mask) {
        for(Team team : teams) {
            upsert(teamToContentValues(team), "_id=" + team.id);
        }
    }

    /**
     * A null mask inserts the whole row. Any non-null mask, even an empty one, takes the partial
     * path instead, which updates the row matching team.id. The same Team object is returned.
     */
    @Override
    public Team putData(Team team, EnumSet<?> mask) {
        if(mask==null) {
            insert(teamToContentValues(team));
        } else {
            updatePartial(team, mask);
        }
        return team;
    }

    /**
     * Builds values only for the flagged fields, so id, owner, created and updated are never
     * written here. For example, mask {NAME, ZOOM} on team 42 gives values for name and zoom and
     * the clause "_id=42". Every other column keeps its stored value.
     */
    private void updatePartial(Team team, EnumSet<?> mask) {
        ContentValues values = new ContentValues();
        if(mask.contains(Team.Mask.BANNER)) values.put(TeamTable.COLUMN_BANNER, team.banner);
        if(mask.contains(Team.Mask.NAME)) values.put(TeamTable.COLUMN_NAME, team.name);
        if(mask.contains(Team.Mask.DESCRIPTION)) values.put(TeamTable.COLUMN_DESCRIPTION, team.description);
        if(mask.contains(Team.Mask.PERIOD)) values.put(TeamTable.COLUMN_MESSAGE_PERIOD, team.message_period);
        if(mask.contains(Team.Mask.EMR_GROUP)) values.put(TeamTable.COLUMN_EMR_GROUP, team.ref_emr_group);
        if(mask.contains(Team.Mask.OPTIONS)) values.put(TeamTable.COLUMN_OPTIONS, team.options);
        if(mask.contains(Team.Mask.URL)) values.put(TeamTable.COLUMN_URL, team.url);
        if(mask.contains(Team.Mask.PHONE_NUMBER)) values.put(TeamTable.COLUMN_PHONE_NUMBER, team.phone_number);
        if(mask.contains(Team.Mask.ADDRESS)) values.put(TeamTable.COLUMN_ADDRESS, team.address);
        if(mask.contains(Team.Mask.LATITUDE)) values.put(TeamTable.COLUMN_LATITUDE, team.latitude);
        if(mask.contains(Team.Mask.LONGITUDE)) values.put(TeamTable.COLUMN_LONGITUDE, team.longitude);
        if(mask.contains(Team.Mask.ZOOM)) values.put(TeamTable.COLUMN_ZOOM, team.zoom);
        update(values, "_id=" + team.id);
    }

    /**
     * Deletes by an unquoted id clause, for example "_id = 42".
     */
    @Override
    public void deleteData(Team team) {
        delete(TeamTable.COLUMN_ID + " = " + team.id);
    }

    @Override
    public Team getData() {
        return null;
    }

    /**
     * Fills all sixteen columns, including the id, so the row key comes from team.id. The dates
     * are stored as the text that getSqlDate returns.
     */
    private ContentValues teamToContentValues(Team team) {
        ContentValues values = new ContentValues();
        values.put(TeamTable.COLUMN_ID, team.id);
        values.put(TeamTable.COLUMN_OWNER, team.owner);
        values.put(TeamTable.COLUMN_NAME, team.name);
        values.put(TeamTable.COLUMN_DESCRIPTION, team.description);
        values.put(TeamTable.COLUMN_BANNER, team.banner);
        values.put(TeamTable.COLUMN_MESSAGE_PERIOD, team.message_period);
        values.put(TeamTable.COLUMN_EMR_GROUP, team.ref_emr_group);
        values.put(TeamTable.COLUMN_OPTIONS, team.options);
        values.put(TeamTable.COLUMN_URL, team.url);
        values.put(TeamTable.COLUMN_PHONE_NUMBER, team.phone_number);
        values.put(TeamTable.COLUMN_ADDRESS, team.address);
        values.put(TeamTable.COLUMN_LATITUDE, team.latitude);
        values.put(TeamTable.COLUMN_LONGITUDE, team.longitude);
        values.put(TeamTable.COLUMN_ZOOM, team.zoom);
        values.put(TeamTable.COLUMN_CREATED, getSqlDate(team.created));
        values.put(TeamTable.COLUMN_UPDATED, getSqlDate(team.updated));
        return values;
    }

    /**
     * Reads by position rather than by column name, so indices 0 to 15 must match allColumns. A
     * reordered projection would put values into the wrong fields without any error.
     */
    private Team cursorToTeam(Cursor cursor) {
        Team team = new Team();
        team.id = cursor.getLong(0);
        team.owner = cursor.getLong(1);
        team.name = cursor.getString(2);
        team.description = cursor.getString(3);
        team.banner = cursor.getString(4);
        team.message_period = cursor.getInt(5);
        team.ref_emr_group = cursor.getLong(6);
        team.options = cursor.getInt(7);
        team.url = cursor.getString(8);
        team.phone_number = cursor.getString(9);
        team.address = cursor.getString(10);
        team.latitude = cursor.getFloat(11);
        team.longitude = cursor.getFloat(12);
        team.zoom = cursor.getFloat(13);
        team.created = getDate(cursor.getString(14));
        team.updated = getDate(cursor.getString(15));
        return team;
    }
}
