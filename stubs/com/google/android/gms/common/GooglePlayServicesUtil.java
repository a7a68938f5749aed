// Stand-in for Google Play services' GooglePlayServicesUtil (not served here): the stand-ins are
// always there, so Play services count as available and there is no error to offer a fix for.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        // False for every code, even SERVICE_MISSING, which the real method counts as recoverable.
        return false;
    }

    /**
     * Null: nothing can be installed or updated here.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
