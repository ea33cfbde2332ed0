/*
 * Maps Feature objects to and from the features table and packs list-valued fields into single
 * columns. The int and long arrays become blobs through the Util byte helpers, and the country and
 * language arrays become text through the Util string helpers. getAllData reads rows in allColumns
 * order through cursorToFeature, and putAllData upserts each feature by id. putData inserts when
 * no mask is given and otherwise calls updatePartial. A failed conversion is logged, and the
 * fields after it are left out.
 */
package com.talsavo.talsavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.talsavo.talsavo.models.Feature;
import com.talsavo.libs.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FeatureTable extends Table<Feature> {

    public static final String TABLE_NAME = "features";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_LOCATION = "location";
    private static final String COLUMN_APPLY_ORDER = "apply_order";

    private static final String COLUMN_SPECIALTIES = "specialties";
    private static final String COLUMN_PROFESSIONS = "professions";
    private static final String COLUMN_COUNTRIES = "countries";
    private static final String COLUMN_LANGUAGES = "languages";
    private static final String COLUMN_VIDEOS = "videos";

    /**
     * cursorToFeature reads by index 0 through 8 in this order, so the two must change together.
     */
    private final String[] allColumns = {
            COLUMN_ID,
            COLUMN_NAME,
            COLUMN_LOCATION,
            COLUMN_APPLY_ORDER,
            COLUMN_SPECIALTIES,
            COLUMN_PROFESSIONS,
            COLUMN_COUNTRIES,
            COLUMN_LANGUAGES,
            COLUMN_VIDEOS
    };

    /**
     * Besides the id, only name, location and apply_order are not null. A row can still be written
     * when a conversion fails and the packed columns are absent from the values.
     */
    public static final String TABLE_CREATE = "create table " +
            TABLE_NAME + "(" +
            COLUMN_ID + " long primary key, " +
            COLUMN_NAME + " text not null, " +
            COLUMN_LOCATION + " integer not null, " +
            COLUMN_APPLY_ORDER + " integer not null, " +
            COLUMN_SPECIALTIES + " varbinary(400)," +
            COLUMN_PROFESSIONS + " varbinary(120)," +
            COLUMN_COUNTRIES + " text, " +
            COLUMN_LANGUAGES + " text, " +
            COLUMN_VIDEOS + " varbinary(400)" +
            ");";

    public FeatureTable(DBOpenHelper helper) {
        super(helper);
    }

    @Override public String getTableName() {
        return TABLE_NAME;
    }

    @Override public Feature getData() {
        return null;
    }

    /**
     * An empty cursor gives an empty list, because moveToFirst leaves it after the last row.
     */
    @Override public List<Feature> getAllData(String selection, String[] args) {
        List<Feature> data = new ArrayList<>();

        Cursor cursor = query(allColumns, selection, args);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Feature feature = cursorToFeature(cursor);
            data.add(feature);
            cursor.moveToNext();
        }
        cursor.close();

        return data;
    }

    /**
     * Each feature goes to the inherited upsert with "_id=" plus its id. Unlike putData, the mask
     * is ignored here.
     */
    @Override public void putAllData(List<Feature> data, EnumSet<?> mask) {
        for (Feature feature : data) {
            upsert(featureToContentValues(feature),
                    FeatureTable.COLUMN_ID + "=" + feature.id);
        }
    }

    /**
     * A null mask selects a full insert of every column. Any non-null mask, even an empty set,
     * goes to updatePartial instead.
     */
    @Override public Feature putData(Feature data, EnumSet<?> mask) {
        if (mask == null) {
            insert(featureToContentValues(data));
        } else {
            updatePartial(data, mask);
        }
        return data;
    }

    private void updatePartial(Feature data, EnumSet<?> mask) {
        ContentValues values = new ContentValues();

        this.update(values, COLUMN_ID + "=" + data.id);
    }

    private ContentValues featureToContentValues(Feature item) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, item.id);
        values.put(COLUMN_NAME, item.name);
        values.put(COLUMN_LOCATION, item.location);
        values.put(COLUMN_APPLY_ORDER, item.apply_order);
        // One try covers all five conversions, so an IOException in one skips the puts after it.
        // The values gathered so far are still returned and written.
        try {
            values.put(COLUMN_SPECIALTIES, Util.intArrayToBytes(item.specialties));
            values.put(COLUMN_PROFESSIONS, Util.intArrayToBytes(item.professions));
            values.put(COLUMN_COUNTRIES, Util.convertArrayToString(item.countries));
            values.put(COLUMN_LANGUAGES, Util.convertArrayToString(item.languages));
            values.put(COLUMN_VIDEOS, Util.longArrayToBytes(item.videos));
        } catch (IOException e) {
            Log.e("FeatureTable", "can't convert to bytes array");
        }
        return values;
    }

    /**
     * Reads by position following allColumns. Blob columns go through the byte-to-array helpers
     * and text columns through convertStringToArray.
     */
    private Feature cursorToFeature(Cursor cursor) {
        Feature feature = new Feature();

        feature.id = cursor.getLong(0);
        feature.name = cursor.getString(1);
        feature.location = cursor.getInt(2);
        feature.apply_order = cursor.getInt(3);
        // As when writing, a failure stops at the failing field. Each later array field keeps
        // whatever the new Feature gave it.
        try {
            feature.specialties = Util.intArrayFromBytes(cursor.getBlob(4));
            feature.professions = Util.intArrayFromBytes(cursor.getBlob(5));
            feature.countries = Util.convertStringToArray(cursor.getString(6));
            feature.languages = Util.convertStringToArray(cursor.getString(7));
            feature.videos = Util.longArrayFromBytes(cursor.getBlob(8));
        } catch (IOException e) {
            Log.e("FeatureTable", "can't convert to int array");
        }

        return feature;
    }
}
