/*
 * Runs one KhatmServer for the whole class, fed a two-line notices file, and drives registration,
 * page requests, finishing and giving back a page, a server error and the notices list through the
 * real activities. Server answers arrive off the main thread, so each step waits with Wait.until
 * on a saved pref, a toast or an adapter before asserting. register() talks to the same server
 * directly, both to add other users and to learn which user_id the server gives a name and Android
 * id. Registrations and page requests stay on the server between tests, since it starts once per
 * class.
 */
package ir.cyrenex.khatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import ir.cyrenex.khatm.prefs.AlarmManagerBroadcastReceiver;
import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.ui.activity.ActivityNotificationsList;
import ir.cyrenex.khatm.ui.activity.OnlineQuran;
import ir.cyrenex.khatm.ui.activity.QuranActivity;
import ir.cyrenex.khatm.ui.activity.RegisterActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import khatmserver.KhatmServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineKhatmTest {

    /**
     * As a class rule, the folder exists before startServer runs and is deleted after stopServer.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static KhatmServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        File notices = tmp.newFile("notices.txt");
        // Each line is a title, a tab, a body and a closing tab; two lines make the two notices
        // the list test expects.
        Files.write(notices.toPath(), ("خوش آمدید\tختم از امروز آغاز شد\\nهر نفر یک صفحه\t\n"
                + "Second round\tPage 1 is read again\t\n").getBytes(StandardCharsets.UTF_8));
        server = KhatmServer.start(80, tmp.newFolder("files"), notices);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Registers straight with the server, as another phone would, and returns the answer's user_id. */
    private static String register(String first, String last, String androidId) throws Exception {
        String params = new JSONObject().put("method", "register").put("frist_name", first)
                .put("last_name", last).put("user_android_app_id", androidId).toString();
        try (InputStream in = new URL("http://api.example/bot/api.php?params="
                + URLEncoder.encode(params, "UTF-8")).openStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Params go as one URL-encoded JSON object, and the id is read from the first entry of
            // the answer array.
            return answer.getJSONArray("answer").getJSONObject(0).getString("user_id");
        }
    }

    @Test
    public void registerStoresTheServersUserIdAndAnEmptyNameSendsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Another user is registered first, so this phone's id is not the first the server hands
        // out.
        register("Other", "Reader", "other-phone");
        // Set before the activity starts, so the app registers under this Android id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "this-phone");
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        EditText first = (EditText) activity.findViewById(R.id.first_name);
        EditText last = (EditText) activity.findViewById(R.id.last_name);

        first.setText("علی");
        activity.findViewById(R.id.register).performClick();
        // With only the first name filled, the app shows the fill_all_fields toast.
        assertEquals(activity.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300); // an answer from the server, had a request gone out, would be here by now
        // Drains the main looper once, so any late answer would be delivered before the counts
        // below.
        Wait.until(() -> true);
        // Still one toast, no stored id and an open activity together show that no request was
        // sent.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(Prefs.getUserID(app));
        assertFalse(activity.isFinishing());

        last.setText("رضایی");
        activity.findViewById(R.id.register).performClick();
        // The activity finishes once the server's answer is handled.
        Wait.until(activity::isFinishing);
        // The server knows this phone by its Android id, so asking again gives the same user.
        assertEquals(register("علی", "رضایی", "this-phone"), Prefs.getUserID(app));
    }

    @Test
    public void requestedPageOpensAndEndOrCancelClearIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty Android id still yields a user, whose id is stored for the requests below.
        Prefs.setUserID(app, register("Sara", "Ahmadi", ""));
        OnlineQuran online = Robolectric.setupActivity(OnlineQuran.class);

        online.findViewById(R.id.request_page).performClick();
        // The request is done once the held page is saved; the first page handed out here is 1.
        Wait.until(() -> Prefs.getLastRequestPage(app) != 0);
        assertEquals(1, Prefs.getLastRequestPage(app));
        // Holding a page also sends a broadcast to the alarm receiver, asking for a check on that
        // page 90 minutes later.
        Intent alarm = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AlarmManagerBroadcastReceiver.setTime90minAfternotRead, alarm.getAction());
        assertEquals(AlarmManagerBroadcastReceiver.class.getName(), alarm.getComponent().getClassName());
        assertEquals(90, alarm.getIntExtra("time", 0));
        assertEquals(1, alarm.getIntExtra("page", 0));
        Intent opened = shadowOf(online).getNextStartedActivity();
        assertEquals(QuranActivity.class.getName(), opened.getComponent().getClassName());
        // The reader is started on the held page.
        assertEquals(1, opened.getIntExtra("page", 0));

        QuranActivity quran = Robolectric.buildActivity(QuranActivity.class, opened).setup().get();
        quran.findViewById(R.id.notif_read_page).performClick();
        // Finishing the page clears the held page to 0 and toasts terminate_page filled with the
        // page number.
        Wait.until(() -> Prefs.getLastRequestPage(app) == 0);
        assertEquals(String.format(quran.getString(R.string.terminate_page), "1"), ShadowToast.getTextOfLatestToast());

        // Page 1 is read now, so the next request gets page 2; this time it is given back.
        online.findViewById(R.id.request_page).performClick();
        Wait.until(() -> Prefs.getLastRequestPage(app) != 0);
        assertEquals(2, Prefs.getLastRequestPage(app));
        quran = Robolectric.buildActivity(QuranActivity.class, shadowOf(online).getNextStartedActivity()).setup().get();
        quran.findViewById(R.id.cancel_page).performClick();
        Wait.until(() -> Prefs.getLastRequestPage(app) == 0);
        assertEquals(String.format(quran.getString(R.string.msg_cancel_page), "2"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endWithNoPageHeldShowsTheServersErrorText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.setUserID(app, register("Reza", "Karimi", ""));
        // The reader opens page 5 without this user ever having requested it.
        QuranActivity quran = Robolectric.buildActivity(QuranActivity.class,
                new Intent(app, QuranActivity.class).putExtra("page", 5)).setup().get();

        quran.findViewById(R.id.notif_read_page).performClick();
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server refuses: the toast shows the app's error_code_no_page text, and the finish
        // button is left enabled for another try.
        assertEquals(app.getString(R.string.error_code_no_page), ShadowToast.getTextOfLatestToast());
        assertTrue(quran.findViewById(R.id.notif_read_page).isEnabled());
    }

    @Test
    public void noticesScreenListsTheServersNotices() {
        ActivityNotificationsList activity = Robolectric.setupActivity(ActivityNotificationsList.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // The adapter is set only after the notices arrive.
        Wait.until(() -> list.getAdapter() != null);
        list.measure(0, 0);
        // A RecyclerView has no child rows until it is measured and laid out; 480 by 800 pixels
        // fits both rows.
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getAdapter().getItemCount());
        // The title and body come from the tab-separated fields of the first notices line.
        assertEquals("خوش آمدید", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("ختم از امروز آغاز شد", ((TextView) list.getChildAt(0).findViewById(R.id.textView8)).getText().toString());
        assertEquals("Second round", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
    }
}
