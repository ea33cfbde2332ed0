/*
 * Stores Video records in the private_videos table and keeps it in step with a full list handed in
 * as a batch. putAllData stamps every row of the batch with one timestamp, upserts the rows, and
 * then deletes any row whose stamp is older, so the table ends up holding only that batch. putData
 * either inserts a whole row or, given a filter, changes only the masked columns through
 * updatePartial. Rows are built by videoToContentValues and read back by cursorToVideo, which
 * reads by position in allColumns order.
 */
package com.talsavo.talsavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.talsavo.talsavo.models.Video;
import com.talsavo.libs.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public class PrivateVideoTable extends Table<Video> {
    public static final String TABLE_NAME = "private_videos";
    public static final String TABLE_CREATE = "create table "+ TABLE_NAME
            +"("
            + "_id long primary key, "
            + "base_video long, "
            + "title text not null, "
            + "description text, "
            + "playtime integer not null, "
            + "code char(10) not null, "
            + "thumbnail text not null, "
            + "youtube text not null, "
            + "author_url text, "
            + "created datetime not null, "
            + "updated datetime not null,"
            + "specialties varbinary(400),"
            + "professions varbinary(120),"
            + "countries text, "
            + "bookmark integer, "
            + "option integer"
            + ");";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_BASE_ID = "base_video";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_DESCRIPTION = "description";
    private static final String COLUMN_PLAYTIME = "playtime";
    private static final String COLUMN_CODE = "code";
    private static final String COLUMN_YOUTUBE = "youtube";
    private static final String COLUMN_AUTHOR = "author_url";
    private static final String COLUMN_THUMBNAIL = "thumbnail";
    private static final String COLUMN_CREATED = "created";
    private static final String COLUMN_UPDATED = "updated";
    private static final String COLUMN_SPECIALTIES = "specialties";
    private static final String COLUMN_PROFESSIONS = "professions";
    private static final String COLUMN_COUNTRIES = "countries";
    private static final String COLUMN_BOOKMARK = "bookmark";
    private static final String COLUMN_OPTION = "option";

    /**
     * Query projection; cursorToVideo reads its columns by index in exactly this order, so both
     * must change together.
     */
    private final String[] allColumns = {
            COLUMN_ID,
            COLUMN_BASE_ID,
            COLUMN_TITLE,
            COLUMN_DESCRIPTION,
            COLUMN_PLAYTIME,
            COLUMN_CODE,
            COLUMN_THUMBNAIL,
            COLUMN_YOUTUBE,
            COLUMN_AUTHOR,
            COLUMN_CREATED,
            COLUMN_UPDATED,
            COLUMN_SPECIALTIES,
            COLUMN_PROFESSIONS,
            COLUMN_COUNTRIES,
            COLUMN_BOOKMARK,
            COLUMN_OPTION,
    };

    public PrivateVideoTable(DBOpenHelper dbHelper) {
        super(dbHelper);
    }
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Video getData() {
        return null;
    }

    @Override
    public List<Video> getAllData(String selection, String[] selectionArgs){
        List<Video> videos = new ArrayList<Video>();
        Cursor cursor = query(allColumns, selection, selectionArgs);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Video video = cursorToVideo(cursor);
            videos.add(video);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return videos;
    }

    @Override
    public void putAllData(List<Video> videos, EnumSet<?> filter){
        // One stamp serves the whole batch, so every row written below carries the same updated
        // value that the cleanup then compares against.
        String now = getSqlDate(new Date(System.currentTimeMillis()));

        for(Video video: videos){
            upsert(videoToContentValues(video, now), "_id="+video.id);
        }

        // Rows not refreshed by this batch are stale
        int cnt = 0;
        // The sql date format sorts as text in time order. Rows stamped by an earlier call sort
        // below now and are removed, while rows just upserted equal now and stay. With one-second
        // resolution, rows stamped earlier within the same second also stay.
        String where = Util.format("%s < '%s'", COLUMN_UPDATED, now);
        if((cnt=delete(where)) > 0){
            Log.d(VideoTable.class.getSimpleName(), Util.format("%d records of Video Table were deleted.", cnt));
        }
    }

    @Override
    public Video putData(Video video, EnumSet<?> filter){

        // Without a filter the whole row is inserted, and insert returns -1 instead of writing if
        // the id already exists, so an existing row is left unchanged. With a filter only the
        // masked columns change, and updated is not restamped.
        if(filter == null)
        {
            insert(videoToContentValues(video, getSqlDate(new Date(System.currentTimeMillis()))));
        }else{
            updatePartial(video, filter);
        }

        return video;
    }

    @Override
    public void deleteData(Video video){
        delete(COLUMN_ID + "='" + video.id + "'");
    }

    /**
     * Only BOOKMARK is mapped. With no matching mask the values are empty, and
     * SQLiteDatabase.update rejects empty values with an IllegalArgumentException.
     */
    private void updatePartial(Video video, EnumSet<?> filter){
        ContentValues contentValues = new ContentValues();
        if( filter.contains(Video.Mask.BOOKMARK) ){
            contentValues.put(COLUMN_BOOKMARK, video.bookmark);
        }
        update(contentValues, "_id=" + video.id);
    }

    /**
     * bookmark is not put here, so an upsert of an existing row keeps the stored bookmark, and a
     * newly inserted row has none until updatePartial sets it. updated takes the caller's stamp
     * rather than video.updated.
     */
    private ContentValues videoToContentValues(Video video, String now) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_ID, video.id);
        values.put(COLUMN_BASE_ID, video.base_video);
        values.put(COLUMN_TITLE, video.title);
        values.put(COLUMN_DESCRIPTION, video.description);
        values.put(COLUMN_PLAYTIME, video.playtime);
        values.put(COLUMN_CODE, video.code);
        values.put(COLUMN_THUMBNAIL, video.thumbnail);
        values.put(COLUMN_YOUTUBE, video.youtube);
        values.put(COLUMN_AUTHOR, video.author_url);
        values.put(COLUMN_CREATED, getSqlDate(video.created));
        values.put(COLUMN_UPDATED, now);
        values.put(COLUMN_OPTION, video.options);
        try
        {
            // If a conversion throws, the later array columns are skipped too. They are then
            // missing from the values, so an update keeps their old contents and an insert leaves
            // them null.
            values.put(COLUMN_SPECIALTIES, Util.intArrayToBytes(video.specialties));
            values.put(COLUMN_PROFESSIONS, Util.intArrayToBytes(video.professions));
            values.put(COLUMN_COUNTRIES, Util.convertArrayToString(video.countries));
        } catch (IOException e) {
            Log.e(VideoTable.class.getSimpleName(), "can't convert to bytes array");
        }

        return values;
    }

    private Video cursorToVideo(Cursor cursor) {
        Video video = new Video();

        int index = 0;
        video.id = cursor.getLong(index++);
        video.base_video = cursor.getLong(index++);
        video.title = cursor.getString(index++);
        video.description = cursor.getString(index++);
        video.playtime = cursor.getInt(index++);
        video.code = cursor.getString(index++);
        video.thumbnail = cursor.getString(index++);
        video.youtube = cursor.getString(index++);
        video.author_url = cursor.getString(index++);
        video.created = getDate(cursor.getString(index++));
        video.updated = getDate(cursor.getString(index++));
        // The three array columns are passed even when one fails to convert.
        int afterArrays = index + 3;
        try
        {
            video.specialties = Util.intArrayFromBytes(cursor.getBlob(index++));
            video.professions = Util.intArrayFromBytes(cursor.getBlob(index++));
            video.countries = Util.convertStringToArray(cursor.getString(index++));
        } catch (IOException e) {
            Log.e(VideoTable.class.getSimpleName(), "can't convert to int array");
        }
        index = afterArrays;
        // bookmark is stored as an integer, so any nonzero value reads as true.
        video.bookmark = (cursor.getInt(index++)!=0);
        video.options = cursor.getInt(index++);
        return video;
    }
}
