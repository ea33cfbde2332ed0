package com.talsavo.talsavo;

import android.os.Environment;

public class Config {
    /**
     * Public directory under which downloaded videos are kept (in its HBreeze folder).
     */
    public static final String PUBLIC_DIR = Environment.DIRECTORY_MOVIES;
}
