/*
 * Stores Feature objects in the topics table and converts their array fields through Util.
 * Specialties and professions become int byte blobs and videos a long byte blob, while countries
 * and languages become text. featureToContentValues prepares writes, and cursorToFeature rebuilds
 * objects from rows read in allColumns order. If a conversion throws, the error is logged and the
 * row or object keeps only what was filled before the failure.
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

public class TopicTable extends Table<Feature> {
    public static final String TABLE_NAME = "topics";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_SPECIALTIES = "specialties";
    private static final String COLUMN_PROFESSIONS = "professions";
    private static final String COLUMN_COUNTRIES = "countries";
    private static final String COLUMN_LANGUAGES = "languages";
    private static final String COLUMN_VIDEOS = "videos";

    /**
     * This order sets the positional indices in cursorToFeature: specialties is 2, professions 3,
     * countries 4, languages 5 and videos 6.
     */
    private final String[] allColumns =
            {
                    TopicTable.COLUMN_ID,
                    TopicTable.COLUMN_NAME,
                    TopicTable.COLUMN_SPECIALTIES,
                    TopicTable.COLUMN_PROFESSIONS,
                    TopicTable.COLUMN_COUNTRIES,
                    TopicTable.COLUMN_LANGUAGES,
                    TopicTable.COLUMN_VIDEOS
            };

    /**
     * SQLite does not enforce the lengths in varbinary(400) and varbinary(120). Byte arrays stored
     * in these columns stay blobs, so arrays of any size that Util encodes can be stored.
     */
    public static final String TABLE_CREATE = "create table "
            + TopicTable.TABLE_NAME + "("
            + TopicTable.COLUMN_ID + " long primary key, "
            + TopicTable.COLUMN_NAME + " text not null, "
            + TopicTable.COLUMN_SPECIALTIES + " varbinary(400),"
            + TopicTable.COLUMN_PROFESSIONS + " varbinary(120),"
            + TopicTable.COLUMN_COUNTRIES + " text, "
            + TopicTable.COLUMN_LANGUAGES + " text, "
            + TopicTable.COLUMN_VIDEOS + " varbinary(400));";

    public TopicTable(DBOpenHelper helper) {
        super(helper);
    }

    @Override
    public String getTableName() {
        return TopicTable.TABLE_NAME;
    }

    /**
     * Queries, walks from the first row until after the last, then closes the cursor. An empty
     * result yields an empty list.
     */
    @Override
    public List<Feature> getAllData(String selection, String[] selectionArgs) {
        List<Feature> features = new ArrayList<>();
        Cursor cursor = query(allColumns, selection, selectionArgs);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            features.add(cursorToFeature(cursor));
            cursor.moveToNext();
        }

        cursor.close();
        return features;
    }

    /**
     * Writes each feature in full and ignores the mask. Each upsert is keyed by an unquoted id
     * clause such as "_id=5".
     */
    @Override
    public void putAllData(List<Feature> features, EnumSet<?> mask) {
        for(Feature feature : features) {
            upsert(featureToContentValues(feature), TopicTable.COLUMN_ID + "=" + feature.id);
        }
    }

    /**
     * Rewrites every column of the row whose id matches. The id is quoted here, as in "_id='5'",
     * and still matches, because the column's declared type gives it numeric affinity and SQLite
     * compares '5' as the number 5.
     */
    @Override
    public void updateData(Feature feature) {
        update(featureToContentValues(feature), TopicTable.COLUMN_ID + "='" + feature.id + "'");
    }

    /**
     * A null mask inserts the full row; any other mask goes to updatePartial.
     */
    @Override
    public Feature putData(Feature feature, EnumSet<?> mask) {
        if(mask == null) {
            insert(featureToContentValues(feature));
        } else {
            updatePartial(feature, mask);
        }
        return feature;
    }

    private void updatePartial(Feature feature, EnumSet<?> mask) {
        ContentValues values = new ContentValues();
        update(values, TopicTable.COLUMN_ID + "=" + feature.id);
    }

    @Override
    public Feature getData() {
        return null;
    }

    /**
     * If Util throws, the values already put are kept. The id, the name and any array columns
     * converted before the failure are still written, and the remaining columns are left out of
     * the row.
     */
    private ContentValues featureToContentValues(Feature feature) {
        ContentValues values = new ContentValues();
        values.put(TopicTable.COLUMN_ID, feature.id);
        values.put(TopicTable.COLUMN_NAME, feature.name);
        try {
            values.put(TopicTable.COLUMN_SPECIALTIES, Util.intArrayToBytes(feature.specialties));
            values.put(TopicTable.COLUMN_PROFESSIONS, Util.intArrayToBytes(feature.professions));
            values.put(TopicTable.COLUMN_COUNTRIES, Util.convertArrayToString(feature.countries));
            values.put(TopicTable.COLUMN_LANGUAGES, Util.convertArrayToString(feature.languages));
            values.put(TopicTable.COLUMN_VIDEOS, Util.longArrayToBytes(feature.videos));
        } catch (IOException e) {
            Log.e("FeatureTable", "can't convert to bytes array");
        }
        return values;
    }

    /**
     * Decodes in the same order as featureToContentValues writes. Fields decoded before an
     * IOException keep their values, and later ones stay at the defaults of a new Feature.
     */
    private Feature cursorToFeature(Cursor cursor) {
        Feature feature = new Feature();
        feature.id = cursor.getLong(0);
        feature.name = cursor.getString(1);
        try {
            feature.specialties = Util.intArrayFromBytes(cursor.getBlob(2));
            feature.professions = Util.intArrayFromBytes(cursor.getBlob(3));
            feature.countries = Util.convertStringToArray(cursor.getString(4));
            feature.languages = Util.convertStringToArray(cursor.getString(5));
            feature.videos = Util.longArrayFromBytes(cursor.getBlob(6));
        } catch (IOException e) {
            Log.e("FeatureTable", "can't convert to int array");
        }
        return feature;
    }
}
