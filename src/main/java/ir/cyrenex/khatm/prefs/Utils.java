package ir.cyrenex.khatm.prefs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import ir.cyrenex.khatm.R;

public class Utils {

    /**
     * Decodes a drawable resource scaled down by a power of two so that it is still at least
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = 1;
        while (options.outHeight / (options.inSampleSize * 2) >= reqHeight
                && options.outWidth / (options.inSampleSize * 2) >= reqWidth) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Tells the user when there is no connection: a Snackbar on view, or a Toast without one. */
    public static void checkInternetConnection(View view, Context context) {
        if (!isInternetAvailable(context)) {
            if (view != null) {
                Snackbar.make(view, R.string.error_checked_internet, Snackbar.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.error_checked_internet, Toast.LENGTH_LONG).show();
            }
        }
    }
}
