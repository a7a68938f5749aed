package com.dc.donut.app.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dc.donut.app.global.GlobalInitializer;

/**
 * This class is responsible for storing GCM registration ID.
 * The ID is kept in SharedPreferences together with the application version it was obtained for.
 */
public class GcmRegistrationManager {

    private static final String GCM_REG_ID = "GCM_REG_ID";
    /**
     * In-memory copy of the stored values, loaded once by initialize().
     */
    private static String registrationId;
    private static final String APP_VERSION = "APP_VERSION";
    /**
     * Defaults to Integer.MIN_VALUE when nothing is stored, which never equals a real positive
     * versionCode.
     */
    private static int registeredVersion;

    private static boolean initialized = false;

    /**
     * This method will return GCM id if it's present in the {@link SharedPreferences} and have the current version code of application.
     * <p/>
     * The key point here is that the current version of application is the same to the stored one.
     * The stored version will be kept in {@link SharedPreferences} and the current version will be obtained with {@link #getAppVersion(Context context)}.
     * If the stored version and the current version is not the same, this method will return {@code null}.
     *
     */
    public static String getSavedRegId(Context context) {
        initialize(context);
        int currentVersion = getAppVersion(context);

        // After an app update the saved id is reported as missing, so callers register again.
        if (registrationId == null || registeredVersion != currentVersion) {
            return null;
        }
        return registrationId;
    }

    /**
     * Synchronized so that concurrent first calls load preferences only once.
     */
    private static synchronized void initialize(Context context) {
        if (!initialized) {
            SharedPreferences preferences = GlobalInitializer.getPreferences(context);
            registrationId = preferences.getString(GCM_REG_ID, null);
            registeredVersion = preferences.getInt(APP_VERSION, Integer.MIN_VALUE);
            initialized = true;
        }
    }

    /**
     * Methods fetches the application version.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Also updates the cache directly. commit() writes synchronously, so a later first
     * initialize() reads these same values back.
     */
    public static void saveRegId(String regId, Context context) {
        registrationId = regId;
        registeredVersion = getAppVersion(context);

        SharedPreferences.Editor editor = GlobalInitializer.getPreferences(context).edit();
        editor.putString(GCM_REG_ID, regId);
        editor.putInt(APP_VERSION, getAppVersion(context));
        editor.commit();
    }

    public static void clearRegId(Context context) {
        registrationId = null;
        // Any version value works here, since a null id already makes getSavedRegId return null.
        registeredVersion = -1;

        SharedPreferences.Editor editor = GlobalInitializer.getPreferences(context).edit();
        editor.remove(GCM_REG_ID);
        editor.remove(APP_VERSION);
        editor.commit();
    }
}
