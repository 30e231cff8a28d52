/*
 * Reports whether the app already holds a given runtime permission, and defines request codes for
 * permission requests.
 */
package ir.cyrenex.khatm.prefs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class PermissonUtils {

    public final static int REQUEST_CAMERA = 0;
    public static final int REQUEST_CONTACTS = 1;
    public static final int REQUEST_LOCATION = 2;
    public static final int REQUEST_WRITE = 3;


        /** Tag for the {@link Log}. */
        public static final String TAG = "MainActivity";
    /**
     * Shared static result that each checkPermission call overwrites before returning it.
     */
    private static boolean success=false;


    /**
     * Returns true only when the permission is already granted and never prompts the user. The log
     * text mentions the camera whatever permission is passed.
     */
    public static boolean checkPermission(Context context, String Permission )
    {

        Log.i(TAG, "Show camera button pressed. Checking permission.");
        // Check if the permission is already available.
        if (ActivityCompat.checkSelfPermission(context, Permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            success=false;


        } else {

            success=true;
            // Permission is already available.
            Log.i(TAG,
                    "CAMERA permission has already been granted. Displaying camera preview.");

        }

        return success;
    }





}
