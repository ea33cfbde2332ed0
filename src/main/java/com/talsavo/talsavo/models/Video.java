/*
 * A single video entry plus two static catalogues: lookup maps video id to Video, and
 * privateLookup maps base_video to Video. setLookup and setPrivateLookup fill them. The static
 * helpers turn id arrays into lists or titles, scan for bookmarks or a code, and count entries.
 * isValid matches the video's language, country, profession and specialty lists against a
 * VideoFilter, and the comparators order videos for display.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Video implements Parcelable {
    public long id;
    public String title;
    public String description;
    public int playtime;
    public String code;
    public String thumbnail;
    public String youtube;
    public String author_url;
    public long base_video;
    public Date created;
    public Date updated;
    public int[] specialties;
    public int[] professions;
    public String[] countries;
    /**
     * Starts at -1. It is not written to the parcel, so a Video rebuilt from a Parcel still has -1
     * here.
     */
    public int options = -1;
    public boolean bookmark;

    /**
     * Keyed by id and replaced whole on every setLookup call.
     */
    private static LongSparseArray<Video> lookup = new LongSparseArray<>();
    /**
     * Keyed by base_video rather than id. Entries build up across setPrivateLookup calls because
     * the map is never rebuilt.
     */
    private static LongSparseArray<Video> privateLookup = new LongSparseArray<>();

    public static void setLookup(List<Video> list) {
        lookup = new LongSparseArray<>();
        for (Video v : list) {
            lookup.put(v.id, v);
        }
    }

    public static void setPrivateLookup(List<Video> list) {
        // Adds to the existing map without clearing it. A later video with the same base_video
        // replaces the earlier one.
        for (Video v : list) {
            privateLookup.put(v.base_video, v);
        }
    }

    public static Video idToPrivateObject(long id) {
        return (privateLookup != null)? privateLookup.get(id): null;
    }

    public static Video idToObject(long id) {
        return (lookup != null)? lookup.get(id): null;
    }

    public static String idToString(long id) {
        Video v = idToObject(id);
        return v != null? v.title: null;
    }

    public static long[] listToArray(List<Video> list) {
        // Copies ids in list order. An empty list gives an empty array.
        long[] r = new long[list.size()];
        int j = 0;
        Iterator<Video> it = list.iterator();
        while (it.hasNext()) {
            Video v = it.next();
            r[j++] = v.id;
        }
        return r;
    }

    public static ArrayList<Video> videoIdsToVideoList(long[] ids) {
        ArrayList<Video> list = new ArrayList<>();
        for (int i = 0; i < ids.length; ++i) {
            // Ids with no entry in lookup are skipped, so the result can be shorter than ids: {1,
            // 99, 2} with no video 99 gives two videos.
            Video video = lookup.get(ids[i]);
            if (video != null) {
                list.add(video);
            }
        }
        return list;
    }

    public static ArrayList<Video> videoIdsToPrivateList(long[] ids) {
        ArrayList<Video> list = new ArrayList<>();
        for (int i = 0; i < ids.length; ++i) {
            // Each id is looked up as a base_video key, which is the key setPrivateLookup uses.
            Video video = privateLookup.get(ids[i]);
            if (video != null) {
                list.add(video);
            }
        }
        return list;
    }

    public static ArrayList<Video> toVideoList() {
        ArrayList<Video> list = new ArrayList<>();
        for (int i = 0; i < lookup.size(); ++i) {
            list.add(lookup.valueAt(i));
        }
        return list;
    }

    public static String getVideoTitles(long[] ids) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < ids.length; ++i) {
            titles.add(Video.idToString(ids[i]));
        }
        // Joins the titles with a comma and a space: videos titled A and B give "A, B".
        return TextUtils.join(", ", titles);
    }

    public static List<Video> getBookmarkList() {
        List<Video> bookmarkList = new ArrayList<>();

        // Walks every entry by index and keeps those with bookmark set. The result follows the
        // map's ascending key order.
        for (int i = 0; i < lookup.size(); ++i) {
            long key = lookup.keyAt(i);
            Video video = lookup.get(key);
            if (video.bookmark) {
                bookmarkList.add(video);
            }
        }

        return bookmarkList;
    }

    public static List<Video> getPrivateList(List<Video> list) {
        List<Video> privateList = new ArrayList<>();

        if (privateLookup != null) {
            for (Video v : list) {
                Video k = privateLookup.get(v.id);
                if (k != null) {
                    privateList.add(v);
                }
            }
        }
        return privateList;
    }

    public static Video getVideoByCode(String code) {
        Video v;

        int n = lookup.size();
        // Linear scan that ignores case when comparing codes. The first match in ascending id
        // order wins, and null means no video has that code.
        for (int i = 0; i < n; ++i) {
            v = lookup.valueAt(i);
            if (code.equalsIgnoreCase(v.code)) {
                return v;
            }
        }

        return null;
    }

    public static int getVideoLength() {
        return lookup.size();
    }

    public enum Mask {
        ID,
        BOOKMARK
    }

    public Video() {

    }

    public Video(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof Video)) {
            return false;
        }

        // Two videos are equal when their ids match, whatever their other fields hold.
        return ((Video) o).id == id;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(title);
        out.writeString(description);
        out.writeInt(playtime);
        out.writeString(code);
        out.writeString(thumbnail);
        out.writeString(youtube);
        out.writeString(author_url);
        // Dates are sent as epoch milliseconds. bookmark goes last as one byte, 1 for true, and
        // readFromParcel treats any non-zero byte as true.
        out.writeLong(created.getTime());
        out.writeLong(updated.getTime());
        out.writeIntArray(specialties);
        out.writeIntArray(professions);
        out.writeStringArray(countries);
        out.writeByte((byte)(bookmark? 1: 0));
    }

    private void readFromParcel(Parcel in) {
        id          = in.readLong();
        title       = in.readString();
        description = in.readString();
        playtime    = in.readInt();
        code        = in.readString();
        thumbnail   = in.readString();
        youtube     = in.readString();
        author_url  = in.readString();

        created = new Date(in.readLong());
        updated = new Date(in.readLong());
        specialties = in.createIntArray();
        professions = in.createIntArray();
        countries = in.createStringArray();
        bookmark = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    public char getCategory() {
        // The first character of code is taken as the category, so code must be non-empty.
        return code.charAt(0);
    }

    public String getLanguage() {
        // the language part of the code starts after its first 7 characters
        return code.substring(7,code.length());
    }

    public static final Comparator<Video> videoComparator = new Comparator<Video>() {
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(Video lh, Video rh) {
            // Videos with the same first code character sort by title. Videos whose first
            // characters differ sort by the collated codes.
            if (lh.code.charAt(0) == rh.code.charAt(0)) {
                return collator.compare(lh.title, rh.title);
            }
            return collator.compare(lh.code, rh.code);
        }
    };

    public static final Comparator<Video> bookmarkComparator = new Comparator<Video>() {
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(Video lh, Video rh) {
            return collator.compare(lh.title, rh.title);
        }
    };

    public boolean isValid(VideoFilter filter) {
        // A null filter.languages, or an empty countries, professions or specialties array, places
        // no limit. Otherwise the filter value must appear in the video's list. Example: a video
        // with countries {} passes any country, while one with {"X"} passes only when
        // filter.country is "X".
        return ((filter.languages == null || isValidLanguage(filter.languages))
                && (countries.length == 0 || isValidCountry(filter.country))
                && (professions.length == 0 || isValidProfession(filter.profession))
                && (specialties.length == 0 || isValidSpecialty(filter.specialty)));
    }

    boolean isValidLanguage(String[] languages) {
        for (int i = 0; i < languages.length; ++i) {
            // A language matches when it is a suffix of code.
            if (code.endsWith(languages[i])) {
                return true;
            }
        }
        return false;
    }

    boolean isValidSpecialty(int specialty) {
        for (int i = 0; i < specialties.length; ++i) {
            if (specialties[i] == specialty) {
                return true;
            }
        }
        return false;
    }

    boolean isValidProfession(int profession) {
        // Rounds the profession down to its hundreds group: 305 gives group 300. A video listing
        // 300 or 305 then matches, while one listing only 310 does not.
        int group = profession - (profession % 100);
        for (int i = 0; i < professions.length; ++i) {
            if (professions[i] == group || professions[i] == profession) {
                return true;
            }
        }
        return false;
    }

    boolean isValidCountry(String country) {
        for (int i = 0; i < countries.length; ++i) {
            // Uses equals, so the country string must match exactly, including case.
            if (countries[i].equals(country)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Video{" +
                "title='" + title + '\'' +
                ", code='" + code + '\'' +
                ", youtube='" + youtube + '\'' +
                ", options=" + options +
                '}';
    }
}
