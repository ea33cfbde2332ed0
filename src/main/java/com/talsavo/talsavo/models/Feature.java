/*
 * Describes a feature with a name, placement, apply order, targeting lists and video ids, and
 * decides whether it fits a VideoFilter. isValid runs four separate checks and needs all of them;
 * in each, a null or empty target list on the feature means no restriction. A shared comparator
 * orders features by name, and parcelling writes each array with its length so null arrays come
 * back as null.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.Collator;
import java.util.Comparator;

public class Feature implements Parcelable {

    // ascending order at name
    public static final Comparator<Feature> comparator = new Comparator<Feature>() {

        // collator for locale-aware sorting
        private final Collator collator = Collator.getInstance();

        // The collator is made once, with the default locale at the time the class loads, so later
        // locale changes do not alter the order.
        public int compare(Feature f1, Feature f2) {
            return collator.compare(f1.name, f2.name);
        }
    };


    public long id;
    public String name;

    public int location;
    public int apply_order; // apply order

    public int[] specialties; // target specialties
    public int[] professions; // target professions
    public String[] countries; // target countries
    public String[] languages; // target languages

    public long[] videos;


    /// constructor : default
    public Feature() {
    }

    /// constructor : parsing parcel
    public Feature(Parcel source) {
        readFromParcel(source);
    }

    /// test validation
    public boolean isValid(VideoFilter filter) {
        // A null filter.languages skips the language test; country, profession and specialty are
        // always tested.
        return (filter.languages == null || isValidLanguage(filter.languages)) && isValidCountry(filter.country) && isValidProfession(filter.profession) && isValidSpecialty(filter.specialty);
    }

    /**
     * True when any feature language equals any filter language; with feature languages
     * ["en","ko"] and filter ["ko"] it matches, but an empty filter array never matches a
     * non-empty feature list.
     */
    boolean isValidLanguage(String[] languages) {
        if (this.languages != null && this.languages.length > 0) {
            for (int i = 0; i < this.languages.length; i++) {
                for (int j = 0; j < languages.length; j++)
                    if (this.languages[i].equals(languages[j]))
                        return true;
            }

            return false;
        }

        return true;
    }

    boolean isValidSpecialty(int specialty) {
        if (specialties != null && specialties.length > 0) {
            for (int i = 0; i < specialties.length; i++) {
                if (specialties[i] == specialty)
                    return true;
            }

            return false;
        }

        return true;
    }

    boolean isValidProfession(int profession) {
        if (professions != null && professions.length > 0) {
            // Drops the last two digits to get the group: 1203 gives 1200, so a feature listing
            // 1200 matches every profession from 1200 to 1299, while one listing 1203 matches only
            // 1203.
            int group = profession - (profession % 100);

            for (int i = 0; i < professions.length; i++) {
                if (professions[i] == group || professions[i] == profession)
                    return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Exact, case-sensitive String.equals; a null country never matches a non-empty list.
     */
    boolean isValidCountry(String country) {
        if (countries != null && countries.length > 0) {
            for (int i = 0; i < countries.length; i++) {
                if (countries[i].equals(country))
                    return true;
            }

            return false;
        }

        return true;
    }

    /// Inherited : Parcelable
    public int describeContents() {
        return 0;
    }

    /// Inherited : Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(location);
        dest.writeInt(apply_order);

        // Parcel array writers record a length, so a null array is marked as missing and the
        // create...Array readers return null for it.
        dest.writeIntArray(specialties);
        dest.writeIntArray(professions);
        dest.writeStringArray(countries);
        dest.writeStringArray(languages);

        dest.writeLongArray(videos);
    }

    private void readFromParcel(Parcel source) {
        id = source.readLong();
        name = source.readString();
        location = source.readInt();
        apply_order = source.readInt();

        specialties = source.createIntArray();
        professions = source.createIntArray();
        countries = source.createStringArray();
        languages = source.createStringArray();

        videos = source.createLongArray();
    }

    /// generator : Parcel Object
    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        public Feature createFromParcel(Parcel source) {
            return new Feature(source);
        }

        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

}
