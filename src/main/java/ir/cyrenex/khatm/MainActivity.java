/*
 * Runs the app's home screen. On creation it applies the saved language, sets a background image
 * with a low-memory fallback, asks for storage permission, sends the user to registration when no
 * user ID is stored, sends a first-run broadcast and wires seven menu buttons. Buttons are found
 * by their position inside rootLayout, and onClick picks a destination from that same position, so
 * the layout's child order and the switch cases must stay aligned. The static context lets
 * finishActivity close the current instance from elsewhere, and onDestroy clears it.
 */
package ir.cyrenex.khatm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import ir.cyrenex.khatm.prefs.AlarmManagerBroadcastReceiver;
import ir.cyrenex.khatm.prefs.PermissonUtils;
import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.prefs.Utils;
import ir.cyrenex.khatm.prefs.setTypeface;
import ir.cyrenex.khatm.ui.activity.AboutUsActivity;
import ir.cyrenex.khatm.ui.activity.ActivityNotificationsList;
import ir.cyrenex.khatm.ui.activity.DownloadManagerActivity;
import ir.cyrenex.khatm.ui.activity.HelpActivity;
import ir.cyrenex.khatm.ui.activity.LanguageActivity;
import ir.cyrenex.khatm.ui.activity.OfflineQuranActivity;
import ir.cyrenex.khatm.ui.activity.OnlineQuran;
import ir.cyrenex.khatm.ui.activity.RegisterActivity;
import ir.cyrenex.khatm.ui.widget.ImageButtonTextView;
import ir.cyrenex.khatm.util.NotificationUtils;

/**
 * The activity is itself the click listener for all seven menu buttons, so onClick tells them
 * apart by child index rather than by view ID.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    Prefs prefs;
    /**
     * Static so finishActivity() can reach the running instance; it keeps whatever activity last
     * ran onCreate, until that activity is destroyed.
     */
    static Context context;
    setTypeface setTypeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new Prefs();
        setTypeface = new setTypeface(this);
        // Called before setContentView, so the layout below is inflated after whatever this step
        // applies to the activity.
        Prefs.applyLanguage(this);

        setContentView(R.layout.activity_main);

        ImageView backImage = (ImageView) findViewById(R.id.background);

        if (backImage != null) {

            // Loading the full background can run out of memory. The catch then decodes a sampled
            // copy through Utils.decodeSampledBitmapFromResource, with 100 and 100 as arguments,
            // and wraps it in a BitmapDrawable.
            try {
                // setBackground exists only from API 16; older releases need the deprecated
                // setBackgroundDrawable, and the catch branch makes the same split.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    backImage.setBackground(ContextCompat.getDrawable(this, R.drawable.background));
                else
                    backImage.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.background));
            } catch (java.lang.OutOfMemoryError e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    backImage.setBackground(new BitmapDrawable(this.getResources(),
                            Utils.decodeSampledBitmapFromResource(this.getResources(), R.drawable.background, 100, 100)));
                else
                    backImage.setBackgroundDrawable(new BitmapDrawable(this.getResources(),
                            Utils.decodeSampledBitmapFromResource(this.getResources(), R.drawable.background, 100, 100)));
            }


        }
        context = this;

        // True from API 23, one above LOLLIPOP_MR1 (22), where dangerous permissions must be
        // granted at runtime; earlier releases grant them at install.
        final boolean shouldAskPermission = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);

        if (shouldAskPermission) {
            if (!PermissonUtils.checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The request does not block the rest of onCreate.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, PermissonUtils.REQUEST_WRITE);
            }
        }

        // A missing ID and the literal text "null" both count as unregistered. RegisterActivity
        // opens on top while this activity finishes its own setup underneath.
        if (Prefs.getUserID(this) == null || Prefs.getUserID(this).equals("null")) {
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
        }

        // Runs once: the flag is cleared right after the explicit "setThreeDay" broadcast goes to
        // AlarmManagerBroadcastReceiver, so later launches skip it.
        if (prefs.getIsFirstTime(this)) {
            Intent intent = new Intent(this, AlarmManagerBroadcastReceiver.class);
            intent.setAction("setThreeDay");
            this.sendBroadcast(intent);
            prefs.setIsFirstTimeToFalse(this);
        }

        // Each cast assumes children 0 to 6 of rootLayout are ImageButtonTextView instances; any
        // other view at those positions throws ClassCastException.
        ImageButtonTextView button_online_quran =
                (ImageButtonTextView) ((ViewGroup) findViewById(R.id.rootLayout)).getChildAt(0);
        ImageButtonTextView button_offline_quran =
                (ImageButtonTextView) ((ViewGroup) findViewById(R.id.rootLayout)).getChildAt(1);
        ImageButtonTextView button_notification =
                (ImageButtonTextView) ((ViewGroup) findViewById(R.id.rootLayout)).getChildAt(2);
        ImageButtonTextView button_download_manager =
                (ImageButtonTextView) ((ViewGroup) findViewById(R.id.rootLayout)).getChildAt(3);
        ImageButtonTextView button_language =
                (ImageButtonTextView) ((ViewGroup) findViewById(R.id.rootLayout)).getChildAt(4);
        ImageButtonTextView button_help =
                (ImageButtonTextView) ((ViewGroup) findViewById(R.id.rootLayout)).getChildAt(5);
        ImageButtonTextView button_about =
                (ImageButtonTextView) ((ViewGroup) findViewById(R.id.rootLayout)).getChildAt(6);

        button_online_quran.setTypeface(setTypeface.getTypefaceBadrRegular());
        button_offline_quran.setTypeface(setTypeface.getTypefaceBadrRegular());
        button_notification.setTypeface(setTypeface.getTypefaceBadrRegular());
        button_download_manager.setTypeface(setTypeface.getTypefaceBadrRegular());
        button_language.setTypeface(setTypeface.getTypefaceBadrRegular());
        button_help.setTypeface(setTypeface.getTypefaceBadrRegular());
        button_about.setTypeface(setTypeface.getTypefaceBadrRegular());

        button_online_quran.setOnClickListener(this);
        button_offline_quran.setOnClickListener(this);
        button_notification.setOnClickListener(this);
        button_download_manager.setOnClickListener(this);
        button_language.setOnClickListener(this);
        button_help.setOnClickListener(this);
        button_about.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears notifications every time the home screen comes to the foreground, including the
        // first start.
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static field only if it still points to this instance, so a newer home
        // activity created before this one is destroyed keeps its reference.
        if (context == this)
            context = null;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Dispatches on the clicked view's index in its parent: 0 online reading, 1 offline
        // reading, 2 notifications, 3 downloads, 4 language, 5 help, 6 about.
        switch (((ViewGroup) v.getParent()).indexOfChild(v)) {
            case 0: {
                // Without a connection, the root view is handed to Utils.checkInternetConnection
                // and no activity opens.
                if (!Utils.isInternetAvailable(this)) {
                    Utils.checkInternetConnection(findViewById(R.id.rootView), this);
                } else {
                    // Same unregistered test as in onCreate; an unregistered user gets a toast
                    // instead of the online screen.
                    if (Prefs.getUserID(this) != null && !Prefs.getUserID(this).equals("null")) {
                        intent = new Intent(this, OnlineQuran.class);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.register_befor_request), Toast.LENGTH_LONG).show();
                    }
                }
                break;

            }
            case 1: {
                intent = new Intent(this, OfflineQuranActivity.class);
                break;
            }
            case 2: {
                intent = new Intent(this, ActivityNotificationsList.class);
                break;
            }
            case 3: {
                intent = new Intent(this, DownloadManagerActivity.class);
                break;
            }
            case 4: {
                intent = new Intent(this, LanguageActivity.class);
                break;
            }
            case 5: {
                intent = new Intent(this, HelpActivity.class);
                break;
            }
            case 6: {
                intent = new Intent(this, AboutUsActivity.class);
                break;
            }

        }

        // intent stays null when there is no connection, when the user is unregistered or when the
        // index matches no case, and then nothing starts.
        if (intent != null)
            startActivity(intent);
    }

    /**
     * Finishes the activity held in the static context; it does nothing when no home activity is
     * alive.
     */
    public static void finishActivity() {
        if (context != null)
            ((Activity) context).finish();
    }
}
