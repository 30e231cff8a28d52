/*
 * Robolectric tests of MainActivity's home screen: which screen each of its seven buttons opens,
 * their label size and attribute handling, the checks on the online khatm button, and what a first
 * start with no user does. Buttons are taken by position under rootLayout, each with its label as
 * first child. Most tests set a user ID through Prefs first, so the home screen shows instead of
 * registration.
 */
package ir.cyrenex.khatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.ui.activity.AboutUsActivity;
import ir.cyrenex.khatm.ui.activity.ActivityNotificationsList;
import ir.cyrenex.khatm.ui.activity.DownloadManagerActivity;
import ir.cyrenex.khatm.ui.activity.HelpActivity;
import ir.cyrenex.khatm.ui.activity.LanguageActivity;
import ir.cyrenex.khatm.ui.activity.OfflineQuranActivity;
import ir.cyrenex.khatm.ui.activity.OnlineQuran;
import ir.cyrenex.khatm.ui.activity.RegisterActivity;
import ir.cyrenex.khatm.ui.widget.ImageButtonTextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeShowsSevenButtonsThatOpenTheirScreens() {
        Prefs.setUserID(RuntimeEnvironment.getApplication(), "7");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootLayout);
        String[] labels = new String[7];
        for (int i = 0; i < 7; i++) {
            labels[i] = ((TextView) ((ViewGroup) root.getChildAt(i)).getChildAt(0)).getText().toString();
        }
        // Printed only for the test log; just the first and last labels are asserted.
        System.out.println("Home screen buttons: " + String.join(" | ", labels));
        assertEquals(activity.getString(R.string.home_online_khatm), labels[0]);
        assertEquals(activity.getString(R.string.home_about), labels[6]);

        // Screens for buttons 1 to 6 in order; button 0 has its own test, since it depends on
        // registration and connectivity.
        Class<?>[] screens = {OfflineQuranActivity.class, ActivityNotificationsList.class, DownloadManagerActivity.class,
                LanguageActivity.class, HelpActivity.class, AboutUsActivity.class};
        for (int i = 1; i <= 6; i++) {
            root.getChildAt(i).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked on
            // its own.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i - 1].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void homeButtonsKeepTheirTextSizeAndStandardAttributes() {
        Prefs.setUserID(RuntimeEnvironment.getApplication(), "7");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootLayout);
        // The layout's ibt_textSize="18sp" is 54 pixels at three pixels a dp, not scaled twice.
        assertEquals(54f, ((TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getTextSize(), 0f);

        // Built from a bare AttributeSet to show the custom view still applies standard android
        // attributes such as id and padding.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.id, "@android:id/button1")
                .addAttribute(android.R.attr.paddingLeft, "5px")
                .build();
        root.addView(new ImageButtonTextView(activity, attrs));
        View added = root.findViewById(android.R.id.button1);
        assertEquals(root, added.getParent());
        // 5px is raw pixels, so xxhdpi leaves it at 5.
        assertEquals(5, added.getPaddingLeft());
    }

    @Test
    public void onlineKhatmNeedsARegisteredUserAndAConnection() {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.setUserID(app, "7");
        // Granted so that, unlike the first-start test, no permission request is started.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View online = ((ViewGroup) activity.findViewById(R.id.rootLayout)).getChildAt(0);
        online.performClick();
        assertEquals(OnlineQuran.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Without a user ID the click opens nothing and shows the register toast.
        Prefs.setUserID(app, null);
        online.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.register_befor_request), ShadowToast.getTextOfLatestToast());

        Prefs.setUserID(app, "7");
        // A null active network is how no connection is given to the app.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        online.performClick();
        // Idles the main looper so work the click posted has run before the window is searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        ArrayList<View> shown = new ArrayList<>();
        // The no-connection text must be in exactly one view of the window, not in a toast.
        activity.getWindow().getDecorView().findViewsWithText(shown, app.getString(R.string.error_checked_internet), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    @Test
    public void firstStartRegistersAndArmsTheThreeDayCheckOnce() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        // With no user ID, the first start opens RegisterActivity and then requests storage
        // permission, in that order.
        assertEquals(RegisterActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(first).getNextStartedActivity().getAction());
        // Exactly one broadcast, setThreeDay, goes out on that start.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("setThreeDay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        Prefs.setUserID(app, "7");
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Cleared so only the second start's broadcasts are counted.
        shadowOf(app).clearBroadcastIntents();
        MainActivity second = Robolectric.setupActivity(MainActivity.class);
        // A registered start with the permission opens nothing and sends no setThreeDay again.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());
    }
}
