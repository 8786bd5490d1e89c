/*
 * Reads two device facts from Android: the ro.build.date.utc system property, fetched once when
 * the class loads, and the Settings.Secure ANDROID_ID through the caller's context.
 */
package com.peldavik.os;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;

/**
 * The system's own build facts.
 */
public class Build {

    /** The build time in seconds since the epoch. */
    public static final String BUILD_DATE = SystemProperties.get("ro.build.date.utc");

    /** The device's unique id. */
    public static String getUniqueID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
