/*
 * Filter criteria for videos: a specialty, a profession, a country and a set of accepted language
 * suffixes. They are passed between components as a Parcel and checked by Video.isValid, where a
 * null languages array accepts any language. The Parcel order is specialty, profession, country,
 * languages, and readFromParcel mirrors it.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class VideoFilter implements Parcelable {
    public int specialty;
    public int profession;
    public String country;
    public String[] languages;

    public VideoFilter(int specialty, int profession, String country, String[] languages) {
        this.specialty = specialty;
        this.profession = profession;
        this.country = country;
        this.languages = languages;
    }

    public VideoFilter(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(specialty);
        out.writeInt(profession);
        out.writeString(country);
        out.writeStringArray(languages);
    }

    private void readFromParcel(Parcel in) {
        specialty = in.readInt();
        profession = in.readInt();
        country = in.readString();
        languages = in.createStringArray();
    }

    public static final Parcelable.Creator<VideoFilter> CREATOR = new Parcelable.Creator<VideoFilter>() {
        public VideoFilter createFromParcel(Parcel in) {
            return new VideoFilter(in);
        }

        public VideoFilter[] newArray(int size) {
            return new VideoFilter[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof VideoFilter)) {
            return false;
        }

        VideoFilter f = (VideoFilter) o;
        // Equal when both ints match, the countries are equal strings, and the language arrays
        // hold the same elements in the same order. Arrays.equals treats two null arrays as equal,
        // and {"a","b"} differs from {"b","a"}.
        return f.specialty == this.specialty && f.profession == this.profession
                && f.country.equals(this.country)
                && Arrays.equals(f.languages, this.languages);
    }
}
