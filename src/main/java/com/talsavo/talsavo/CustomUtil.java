package com.talsavo.talsavo;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Environment;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloaded video files under the public HBreeze folder, and small resource look-ups.
 * A modular (DASH) video is three files, code.mpd, code.m4v and code.m4a; a classic one is
 * code.wvm.
 */
public class CustomUtil {
    private static final String[] MODULAR_EXTENSIONS = {".mpd", ".m4v", ".m4a"};
    private static final String CLASSIC_EXTENSION = ".wvm";

    static File getSaveDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Config.PUBLIC_DIR), "HBreeze");
    }

    public static boolean makeSaveDirectory() {
        File dir = getSaveDirectory();
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean isModularVideoFileExist(String code) {
        return new File(getModularVideoFilePath(code)).exists();
    }

    public static String getModularVideoFilePath(String code) {
        return new File(getSaveDirectory(), code + MODULAR_EXTENSIONS[0]).getPath();
    }

    /**
     * One entry per modular file found, named by its video code, so a complete video appears
     * three times.
     */
    public static List<String> getModularFullVideoFileNames() {
        List<String> names = new ArrayList<>();
        for (String fileName : listFiles()) {
            for (String extension : MODULAR_EXTENSIONS) {
                if (fileName.endsWith(extension)) {
                    names.add(fileName.substring(0, fileName.length() - extension.length()));
                }
            }
        }
        return names;
    }

    /**
     * The distinct codes of the modular videos found.
     */
    public static ArrayList<String> getModularVideoFileNames() {
        ArrayList<String> names = new ArrayList<>();
        for (String name : getModularFullVideoFileNames()) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    public static boolean isVideoFileExist(String code) {
        return new File(getVideoFilePath(code)).exists();
    }

    public static String getVideoFilePath(String code) {
        return new File(getSaveDirectory(), code + CLASSIC_EXTENSION).getPath();
    }

    public static ArrayList<String> getVideoFileNames() {
        ArrayList<String> names = new ArrayList<>();
        for (String fileName : listFiles()) {
            if (fileName.endsWith(CLASSIC_EXTENSION)) {
                names.add(fileName.substring(0, fileName.length() - CLASSIC_EXTENSION.length()));
            }
        }
        return names;
    }

    public static boolean deleteVideoFile(String code) {
        return new File(getVideoFilePath(code)).delete();
    }

    private static List<String> listFiles() {
        List<String> names = new ArrayList<>();
        String[] files = getSaveDirectory().list();
        if (files != null) {
            for (String name : files) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * The calling code of a country given by its ISO code, read from R.xml.countries; null when
     * the country is not listed.
     */
    public static String countryIsoToZipCode(Resources res, String iso) {
        XmlResourceParser parser = res.getXml(R.xml.countries);
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && iso.equalsIgnoreCase(parser.getAttributeValue(null, "code"))) {
                    return parser.getAttributeValue(null, "callingCode");
                }
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
        return null;
    }

    /**
     * The background of a list row that is not selected.
     */
    public static int getBackgroundColor(Context context) {
        return context.getResources().getColor(R.color.row_background);
    }
}
