/*
 * Drives AlarmManagerBroadcastReceiver by calling onReceive with each action and its extras, then
 * reads what it armed from Robolectric's shadow AlarmManager and what it posted from the shadow
 * NotificationManager. alarms() reduces the armed alarms to sorted "action hh:mm" strings, so the
 * order they were set in does not matter. Armed alarms carry their data under the "bundle" extra,
 * which wrap() builds for the actions that read it. Two tests also go through OnlineQuran's time
 * picker and MainActivity, to check the stored times and that notifications get cleared.
 */
package ir.cyrenex.khatm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ir.cyrenex.khatm.database.Database;
import ir.cyrenex.khatm.database.moudle.Time;
import ir.cyrenex.khatm.prefs.AlarmManagerBroadcastReceiver;
import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.ui.activity.OnlineQuran;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * Each test gets a new instance and Robolectric a new application, so no alarms, notifications
     * or prefs carry over between tests.
     */
    Application app = RuntimeEnvironment.getApplication();
    AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void receive(String action, Bundle extras) {
        // The explicit Intent only carries the action; onReceive is called directly on the test
        // thread and no broadcast is sent.
        Intent intent = new Intent(app, AlarmManagerBroadcastReceiver.class).setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        new AlarmManagerBroadcastReceiver().onReceive(app, intent);
    }

    private static Bundle bundle(Object... keysAndValues) {
        Bundle bundle = new Bundle();
        // Keys and values alternate, and every value must be an Integer; an odd count fails on the
        // missing last value. bundle("page", 12) gives one int under "page".
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putInt((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
        }
        return bundle;
    }

    /** The armed alarms as "action hh:mm". */
    private List<String> alarms() {
        List<String> alarms = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // The action comes from the Intent saved in the alarm's PendingIntent, and the time is
            // the trigger in local time, so 7:45 shows as "07:45".
            alarms.add(shadowOf(alarm.operation).getSavedIntent().getAction()
                    + String.format(" %02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        }
        // Natural string order, so the upper-case actions sort before "threeDaysNotRead".
        alarms.sort(null);
        return alarms;
    }

    @Test
    public void bootArmsEveryStoredTimeAndTheDailyCheck() {
        Database db = new Database(app);
        db.addTime(new Time(6, 30));
        db.addTime(new Time(21, 15));
        receive(AlarmManagerBroadcastReceiver.Boot_Completed, null);
        // Both stored times are armed again, plus the daily check at 10:00.
        assertEquals(List.of("RequestPageSrartTerminate 06:30", "RequestPageSrartTerminate 21:15", "threeDaysNotRead 10:00"), alarms());
    }

    @Test
    public void readingTimeArmsStartThenNotifiesAndArmsTheCancelAlarm() {
        // "90min" is the delay in minutes for the cancel alarm that is armed when the start fires.
        receive(AlarmManagerBroadcastReceiver.setAlarmMode, bundle("hour", 7, "min", 45, "90min", 90));
        assertEquals(List.of("RequestPageSrartTerminate 07:45"), alarms());

        // The start alarm's own saved extras are copied and handed back, as the alarm would
        // deliver them.
        receive(AlarmManagerBroadcastReceiver.StartTerminateMode, new Bundle(shadowOf(shadowOf(alarmManager)
                .getScheduledAlarms().get(0).operation).getSavedIntent().getExtras()));
        // 07:45 plus 90 minutes gives the 09:15 cancel alarm, and the start alarm stays armed
        // alongside it.
        assertEquals(List.of("CancelTerminateAutomatic 09:15", "RequestPageSrartTerminate 07:45"), alarms());
        assertEquals(1, shadowOf(notificationManager).size());
        assertEquals(app.getString(R.string.notification_terminate_time_title),
                shadowOf(shadowOf(notificationManager).getNotification(AlarmManagerBroadcastReceiver.StartNotifNotification)).getContentTitle());
    }

    @Test
    public void cancellingAfterTheStartFiredDisarmsTheCancelAlarmToo() {
        Bundle time = bundle("hour", 7, "min", 45, "90min", 90);
        receive(AlarmManagerBroadcastReceiver.setAlarmMode, time);
        receive(AlarmManagerBroadcastReceiver.StartTerminateMode, wrap(time));
        assertEquals(List.of("CancelTerminateAutomatic 09:15", "RequestPageSrartTerminate 07:45"), alarms());

        // The same hour and minute as when it was set disarm both the start alarm and the cancel
        // alarm it led to.
        receive(AlarmManagerBroadcastReceiver.cancelAlarmMode, time);
        assertEquals(List.of(), alarms());
    }

    @Test
    public void pickingAReadingTimeReplacesTheEarlierOneAndItsAlarm() {
        OnlineQuran activity = Robolectric.setupActivity(OnlineQuran.class);
        // Two picks in a row on one screen: 6:30, then 8:00.
        for (int[] time : new int[][]{{6, 30}, {8, 0}}) {
            activity.findViewById(R.id.reading_time).performClick();
            TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
            dialog.updateTime(time[0], time[1]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("RequestPageSrartTerminate 08:00"), alarms());
        // The first time is removed from the database as well as from the alarms.
        assertEquals(1, new Database(app).getAllTimes().size());
    }

    @Test
    public void ninetyMinuteCheckNotifiesOnlyWhileThePageIsHeld() {
        Prefs.setLastRequestPage(app, 12);
        // The check fires for page 12 while page 12 is the held page.
        receive(AlarmManagerBroadcastReceiver.time90minAfterNotReadPendeing, wrap(bundle("page", 12)));
        assertEquals(1, shadowOf(notificationManager).size());

        notificationManager.cancelAll();
        // With no page held (0), the same check posts nothing.
        Prefs.setLastRequestPage(app, 0);
        receive(AlarmManagerBroadcastReceiver.time90minAfterNotReadPendeing, wrap(bundle("page", 12)));
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void threeDayCheckNotifiesAfterThreeDaysOnly() {
        // Reading just now: the check posts nothing and arms itself again for 10:00.
        Prefs.setLastTimeReading(app);
        receive(AlarmManagerBroadcastReceiver.threeDaysNotReadPendeing, null);
        assertEquals(0, shadowOf(notificationManager).size());
        assertEquals(List.of("threeDaysNotRead 10:00"), alarms());

        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_time_reading", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L - 1000).apply();
        receive(AlarmManagerBroadcastReceiver.threeDaysNotReadPendeing, null);
        assertEquals(1, shadowOf(notificationManager).size());
    }

    @Test
    public void homeScreenClearsTheNotifications() {
        Prefs.setLastRequestPage(app, 3);
        receive(AlarmManagerBroadcastReceiver.time90minAfterNotReadPendeing, wrap(bundle("page", 3)));
        // A user id is stored before MainActivity starts; the notification posted above must be
        // gone once it is up.
        Prefs.setUserID(app, "1");
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(0, shadowOf(notificationManager).size());
    }

    /** Armed alarms carry their data in the "bundle" extra. */
    private static Bundle wrap(Bundle bundle) {
        Bundle extras = new Bundle();
        extras.putBundle("bundle", bundle);
        return extras;
    }
}
