/*
 * Keeps a local copy of Video objects in the videos table. putAllData treats each call as a full
 * refresh: it stamps every row with one timestamp, then deletes rows older than that stamp.
 * putData, putPrivateData and updatePartial each write a single row. The updated column therefore
 * holds the time of the local write rather than the model's own updated value, and bookmark is
 * written only through the partial path.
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

public class VideoTable extends Table<Video> {

    public static final String TABLE_NAME = "videos";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_DESCRIPTION = "description";
    private static final String COLUMN_CODE = "code";
    private static final String COLUMN_PLAYTIME = "playtime";
    private static final String COLUMN_THUMBNAIL = "thumbnail";
    private static final String COLUMN_YOUTUBE = "youtube";
    private static final String COLUMN_AUTHOR = "author_url";
    private static final String COLUMN_CREATED = "created";
    private static final String COLUMN_UPDATED = "updated";
    private static final String COLUMN_SPECIALTIES = "specialties";
    private static final String COLUMN_PROFESSIONS = "professions";
    private static final String COLUMN_COUNTRIES = "countries";
    private static final String COLUMN_BOOKMARK = "bookmark";

    /**
     * This order sets the indices in cursorToVideo: playtime is 3 and code is 4.
     */
    private final String[] allColumns =
            {
                    VideoTable.COLUMN_ID,
                    VideoTable.COLUMN_TITLE,
                    VideoTable.COLUMN_DESCRIPTION,
                    VideoTable.COLUMN_PLAYTIME,
                    VideoTable.COLUMN_CODE,
                    VideoTable.COLUMN_THUMBNAIL,
                    VideoTable.COLUMN_YOUTUBE,
                    VideoTable.COLUMN_AUTHOR,
                    VideoTable.COLUMN_CREATED,
                    VideoTable.COLUMN_UPDATED,
                    VideoTable.COLUMN_SPECIALTIES,
                    VideoTable.COLUMN_PROFESSIONS,
                    VideoTable.COLUMN_COUNTRIES,
                    VideoTable.COLUMN_BOOKMARK
            };

    /**
     * SQLite ignores the length in char(10) and in the varbinary types, so code is not cut to ten
     * characters. Title, playtime, code, thumbnail, youtube, created and updated must be present
     * on every full write.
     */
    public static final String TABLE_CREATE = "create table "
            + VideoTable.TABLE_NAME + "("
            + VideoTable.COLUMN_ID + " long primary key, "
            + VideoTable.COLUMN_TITLE + " text not null, "
            + VideoTable.COLUMN_DESCRIPTION + " text, "
            + VideoTable.COLUMN_PLAYTIME + " integer not null, "
            + VideoTable.COLUMN_CODE + " char(10) not null, "
            + VideoTable.COLUMN_THUMBNAIL + " text not null, "
            + VideoTable.COLUMN_YOUTUBE + " text not null, "
            + VideoTable.COLUMN_AUTHOR + " text, "
            + VideoTable.COLUMN_CREATED + " datetime not null, "
            + VideoTable.COLUMN_UPDATED + " datetime not null,"
            + VideoTable.COLUMN_SPECIALTIES + " varbinary(400),"
            + VideoTable.COLUMN_PROFESSIONS + " varbinary(120),"
            + VideoTable.COLUMN_COUNTRIES + " text, "
            + VideoTable.COLUMN_BOOKMARK + " integer);";

    public VideoTable(DBOpenHelper helper) {
        super(helper);
    }

    @Override
    public String getTableName() {
        return VideoTable.TABLE_NAME;
    }

    /**
     * Reads rows in allColumns order and closes the cursor. An empty result gives an empty list.
     */
    @Override
    public List<Video> getAllData(String selection, String[] selectionArgs) {
        List<Video> videos = new ArrayList<>();
        Cursor cursor = query(allColumns, selection, selectionArgs);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            videos.add(cursorToVideo(cursor));
            cursor.moveToNext();
        }

        cursor.close();
        return videos;
    }

    /**
     * The timestamp is taken once, before the loop, so every row of the batch gets the same
     * updated text and none of them matches the later "updated < timestamp" test. For example,
     * syncing ids 3 and 7 keeps those two rows, while row 5, last written earlier, is removed. An
     * empty list removes every row written before the call. The mask is ignored.
     */
    @Override
    public void putAllData(List<Video> videos, EnumSet<?> mask) {
        String timestamp = getSqlDate(new Date(System.currentTimeMillis()));
        for(Video video : videos) {
            upsert(videoToContentValues(video, timestamp), VideoTable.COLUMN_ID + "=" + video.id);
        }
        // Rows not refreshed by this batch are stale and get removed.
        int cnum = delete(Util.format("%s < '%s'", VideoTable.COLUMN_UPDATED, timestamp));
        if(cnum > 0) {
            Log.d("VideoTable", Util.format("%d records of Video Table were deleted.", cnum));
        }
    }

    /**
     * A null mask inserts the full row stamped with the current time; any other mask goes only to
     * updatePartial.
     */
    @Override
    public Video putData(Video video, EnumSet<?> mask) {
        if(mask == null) {
            insert(videoToContentValues(video, getSqlDate(new Date(System.currentTimeMillis()))));
        } else {
            updatePartial(video, mask);
        }
        return video;
    }

    /**
     * Uses a quoted id clause such as "_id='12'", which still matches the numeric id through the
     * column's numeric affinity.
     */
    @Override
    public void deleteData(Video video) {
        delete(VideoTable.COLUMN_ID + "='" + video.id + "'");
    }

    /**
     * Only the BOOKMARK flag is handled, so this is the only path that writes the bookmark column.
     */
    private void updatePartial(Video video, EnumSet<?> mask) {
        ContentValues values = new ContentValues();
        if(mask.contains(Video.Mask.BOOKMARK)) values.put(VideoTable.COLUMN_BOOKMARK, video.bookmark);
        update(values, VideoTable.COLUMN_ID + "=" + video.id);
    }

    @Override
    public Video getData() {
        return null;
    }

    /**
     * Writes one full row through upsert, keyed by a quoted id and stamped with the current time
     * as putData does. Bookmark is not among the columns written.
     */
    @Override
    public void putPrivateData(Video video) {
        upsert(videoToContentValues(video, getSqlDate(new Date(System.currentTimeMillis()))), VideoTable.COLUMN_ID + "='" + video.id + "'");
    }

    /**
     * The datetime argument goes into updated in place of video.updated, so the stored value
     * records when the row was written locally. Bookmark is not put here, so full writes never set
     * it.
     */
    private ContentValues videoToContentValues(Video video, String datetime) {
        ContentValues values = new ContentValues();
        values.put(VideoTable.COLUMN_ID, video.id);
        values.put(VideoTable.COLUMN_TITLE, video.title);
        values.put(VideoTable.COLUMN_DESCRIPTION, video.description);
        values.put(VideoTable.COLUMN_PLAYTIME, video.playtime);
        values.put(VideoTable.COLUMN_CODE, video.code);
        values.put(VideoTable.COLUMN_THUMBNAIL, video.thumbnail);
        values.put(VideoTable.COLUMN_YOUTUBE, video.youtube);
        values.put(VideoTable.COLUMN_AUTHOR, video.author_url);
        values.put(VideoTable.COLUMN_CREATED, getSqlDate(video.created));
        values.put(VideoTable.COLUMN_UPDATED, datetime);
        try {
            values.put(VideoTable.COLUMN_SPECIALTIES, Util.intArrayToBytes(video.specialties));
            values.put(VideoTable.COLUMN_PROFESSIONS, Util.intArrayToBytes(video.professions));
            values.put(VideoTable.COLUMN_COUNTRIES, Util.convertArrayToString(video.countries));
        } catch (IOException e) {
            Log.e("VideoTable", "can't convert to bytes array");
        }
        return values;
    }


    /**
     * A stored bookmark of 0 reads as false and any other integer as true. The updated field
     * receives the local write time kept in the column, not the value the model carried when it
     * was written.
     */
    private Video cursorToVideo(Cursor cursor) {
        Video video = new Video();
        video.id = cursor.getLong(0);
        video.title = cursor.getString(1);
        video.description= cursor.getString(2);
        video.playtime= cursor.getInt(3);
        video.code = cursor.getString(4);
        video.thumbnail = cursor.getString(5);
        video.youtube = cursor.getString(6);
        video.author_url = cursor.getString(7);
        video.created = getDate(cursor.getString(8));
        video.updated = getDate(cursor.getString(9));
        try {
            video.specialties = Util.intArrayFromBytes(cursor.getBlob(10));
            video.professions = Util.intArrayFromBytes(cursor.getBlob(11));
            video.countries = Util.convertStringToArray(cursor.getString(12));
        } catch (IOException e) {
            Log.e("VideoTable", "can't convert to int array");
        }
        video.bookmark = cursor.getInt(13) != 0;
        return video;
    }
}
