/*
 * Receives every reminder broadcast and branches on the intent's action string. Scheduling
 * commands and the boot event arm exact one-shot alarms through setAlarm, each aimed back at this
 * receiver with a new action. When those alarms fire, the handlers show a notification and usually
 * arm the next alarm, so the chain renews itself day after day. A reading window runs from a
 * stored start time to a cancel alarm a set number of minutes later, and cancelAlarm rebuilds the
 * same pending intents to drop both. Prefs supplies the last requested page and the days since
 * reading.
 */
package ir.cyrenex.khatm.prefs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v7.app.NotificationCompat;

import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.database.Database;
import ir.cyrenex.khatm.database.moudle.Time;
import ir.cyrenex.khatm.ui.activity.OnlineQuran;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmManagerBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * Both fields are filled at the top of onReceive and read by setAlarm, cancelAlarm and
     * ShowNotification, so those helpers work only after onReceive has stored them.
     */
    AlarmManager alarmManager;
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {


        this.context=context;
        Prefs prefs=new Prefs();

        alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);


        // A reboot clears every alarm, so each time stored in the database gets its start alarm
        // again with a 90-minute window, and the daily 10:00 check is rearmed.
        if (intent.getAction().equalsIgnoreCase(Boot_Completed)){

            Database db=new Database(context);
            List<Time> times=db.getAllTimes();

            for (int i=0;i<times.size();i++){

                Bundle bundle=new Bundle();
                bundle.putBoolean("isAlarm90min",false);
                bundle.putInt("hour",times.get(i).getHour());
                bundle.putInt("min",times.get(i).getMin());
                bundle.putInt("90min",90);

                setAlarm(times.get(i),bundle,StartTerminateMode);
            }

            Time time=new Time(10,0);
            setAlarm(time,new Bundle(),threeDaysNotReadPendeing);

        }

        if (intent.getAction().equalsIgnoreCase(StartTerminateMode)) {

            if (intent.getExtras()!=null){

                Bundle bundle=intent.getExtras().getBundle("bundle");

                int hour=bundle.getInt("hour");
                // The cancel alarm lands the window length after the start: 20:10 with 90 gives
                // minute 100, which Time carries to 21:40. The bundle still holds 20:10, which the
                // cancel branch uses to arm the next start.
                int min=bundle.getInt("min") + bundle.getInt("90min");

                Time time=new Time(hour,min);
                setAlarm(time,bundle,CancelTerminateMode);
                // The cancel branch compares this stored page with 0, and the 90-minute branch
                // compares it with a page number, so it is reset at every window start.
                prefs.setLastRequestPage(context,-1);

                ShowNotification(context.getResources().getString(R.string.notification_terminate_time_title),
                        context.getResources().getString(R.string.notification_terminate_time_content), StartNotifNotification);

            }

        } else

        if (intent.getAction().equalsIgnoreCase(CancelTerminateMode)){
            if (intent.getExtras()!=null){

                    Bundle bundle=intent.getExtras().getBundle("bundle");

                    Time time=new Time(bundle.getInt("hour"),bundle.getInt("min"));
                    // The start time has already passed today, so setAlarm moves it to the same
                    // time tomorrow, which makes the window repeat daily.
                    setAlarm(time,bundle,StartTerminateMode);

                // No notification is shown when the stored page is 0 at the end of the window.
                if (prefs.getLastRequestPage(context)!=0)
                ShowNotification(context.getResources().getString(R.string.notification_cancel_terminate_time_title),
                        context.getResources().getString(R.string.notification_cancel_terminate_time_content), CancelNotifNotification);
            }

        }else

        if (intent.getAction().equalsIgnoreCase(time90minAfterNotReadPendeing)){

            if (intent.getExtras()!=null){


                Bundle bundle=intent.getExtras().getBundle("bundle");

                int page=bundle.getInt("page");

                 // Notifies only if the last requested page still equals the page this reminder
                 // was armed with.
                 if ( prefs.getLastRequestPage(context) == page ){


                    ShowNotification(context.getResources().getString(R.string.notification_after_90_min_title),
                            context.getResources().getString(R.string.notification_after_90_min_content), NotificationIdCancelAfter90minMessage);

                }


            }


        } else

        if (intent.getAction().equalsIgnoreCase(threeDaysNotReadPendeing)){

            int DaysNotRead=3;

            // Shows the reminder once the stored count reaches three days, then calls
            // setLastTimeReading.
            if ( prefs.getDaysNotReading(context) >= DaysNotRead ){

                ShowNotification(context.getResources().getString(R.string.notification_after_3_day_title),
                        context.getResources().getString(R.string.notification_after_3_day_content), NotificationIdThreeDay);

                prefs.setLastTimeReading(context);
            }

            // Rearmed on every run: this alarm fires at or just after 10:00, so setAlarm puts the
            // next one on the following day.
            Time time=new Time(10,0);

            setAlarm(time,new Bundle(),threeDaysNotReadPendeing);

        }

        else

        if (intent.getAction().equalsIgnoreCase(setAlarmMode)){

            // These commands carry hour and min directly in the extras, not in a nested bundle.
            // The whole extras bundle becomes the start alarm's bundle, so it must also hold 90min
            // for the start branch.
            Bundle bundle=intent.getExtras();
            Time time=new Time(bundle.getInt("hour"),bundle.getInt("min"));
            setAlarm(time,bundle,StartTerminateMode);
        }

        else

        if (intent.getAction().equalsIgnoreCase(cancelAlarmMode)){

            Bundle bundle=intent.getExtras();
            Time time=new Time(bundle.getInt("hour"),bundle.getInt("min"));

            // 90min is the window length, needed to rebuild the cancel alarm's time and request
            // code.
            cancelAlarm(time,bundle.getInt("90min"));
        }

        else

        if (intent.getAction().equalsIgnoreCase(setTime90minAfternotRead)){


            Bundle bundle=intent.getExtras();

            // The delay counts from now: at 14:50 with a time of 90 the minute sum is 140, which
            // Time carries to 15:80, and Calendar then rolls it to 16:20. The bundle must carry
            // the page the fired alarm compares against.
            Calendar c=Calendar.getInstance();
            int mH=c.get(Calendar.HOUR_OF_DAY);
            int mM=c.get(Calendar.MINUTE);
            int m=bundle.getInt("time");

            Time time=new Time(mH,mM +m);

            setAlarm(time,bundle,time90minAfterNotReadPendeing);
         }
        else


        if (intent.getAction().equalsIgnoreCase(setthreeDaysNotRead)){

            Time time=new Time(10,0);
            setAlarm(time,new Bundle(),threeDaysNotReadPendeing);
        }

    }


    /**
     * Arms a one-shot wake-up alarm for the given time today, or for the same time tomorrow if it
     * has already passed. The request code joins the hour and minute digits, so 10:00 gives 100.
     * With flag 0, an existing matching pending intent is reused with its first extras, and arming
     * it again replaces the earlier alarm.
     */
    private void setAlarm(Time time,Bundle getbundle,String intentAction) {


        Calendar calendar=Calendar.getInstance();
        // Calendar is lenient by default, so an hour of 24 or minutes of 60 or more roll into the
        // next hour or day.
        calendar.set(Calendar.HOUR_OF_DAY,time.getHour());
        calendar.set(Calendar.MINUTE,time.getMin());
        calendar.set(Calendar.SECOND,0);


        Intent myIntentStartTerminate = new Intent(context ,AlarmManagerBroadcastReceiver.class);
        myIntentStartTerminate.setAction(intentAction);

        myIntentStartTerminate.putExtra("bundle",getbundle);

        PendingIntent pendingIntentStartTerminate = PendingIntent.getBroadcast(context,
                Integer.parseInt(""+time.getHour()+time.getMin()), myIntentStartTerminate, 0);

        // From KitKat on, set() may be batched and delayed, so setExact is used to keep the exact
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            if ((new Date(System.currentTimeMillis())).after(calendar.getTime()))
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, pendingIntentStartTerminate);
            else
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntentStartTerminate);

        } else {
            // Before KitKat set() is exact already; a past time is moved forward by 24 hours here too.
            if ((new Date(System.currentTimeMillis())).after(calendar.getTime()))
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, pendingIntentStartTerminate);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntentStartTerminate);

        }

    }

    /**
     * Pending intents match on action, target class and request code, not on extras. These rebuilt
     * intents therefore find the ones setAlarm created, even though their extras are laid out
     * differently.
     */
    private void cancelAlarm(Time StartTerminate, int TimeCancelTerminate) {

        if (alarmManager!=null){

            Intent myIntentStartTerminate = new Intent(context ,AlarmManagerBroadcastReceiver.class);
            myIntentStartTerminate.setAction(StartTerminateMode);
            myIntentStartTerminate.putExtra("isAlarm90min",false);
            myIntentStartTerminate.putExtra("hour",StartTerminate.getHour());
            myIntentStartTerminate.putExtra("min",StartTerminate.getMin());
            myIntentStartTerminate.putExtra("90min",TimeCancelTerminate);

            PendingIntent pendingIntentStartTerminate = PendingIntent.getBroadcast(context,
                    Integer.parseInt(""+StartTerminate.getHour()+StartTerminate.getMin()), myIntentStartTerminate, 0);


            Intent myIntentCancelTerminate = new Intent(context ,AlarmManagerBroadcastReceiver.class);
            myIntentCancelTerminate.setAction(CancelTerminateMode);
            myIntentCancelTerminate.putExtra("isAlarm90min",true);


            // The cancel alarm was armed at the start time plus the window, as the start alarm builds it.
            Time CancelTerminate=new Time(StartTerminate.getHour(),StartTerminate.getMin()+TimeCancelTerminate);
            PendingIntent pendingIntentCancelTerminate = PendingIntent.getBroadcast(context,
                    Integer.parseInt(""+CancelTerminate.getHour()+CancelTerminate.getMin()), myIntentCancelTerminate, 0);

            alarmManager.cancel(pendingIntentStartTerminate);
            alarmManager.cancel(pendingIntentCancelTerminate);
        }

    }



    /**
     * Each notification kind has its own id, so a new one replaces the earlier one of that kind
     * instead of piling up. Tapping it opens OnlineQuran.
     */
    private void ShowNotification(String title,String BigText,int id){
        NotificationManager alarmNotificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, OnlineQuran.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // status bar notification
        NotificationCompat.Builder alamNotificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                .setContentTitle(title).setSmallIcon(R.drawable.quran_online)
                .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(BigText))
                .setContentText(BigText);

        alamNotificationBuilder.setAutoCancel(true);
        alamNotificationBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;

        alamNotificationBuilder.setContentIntent(contentIntent);
        alamNotificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        alarmNotificationManager.notify(id, alamNotificationBuilder.build());
    }


    /**
     * Distinct ids for each notification kind, passed to ShowNotification.
     */
    public static final int NotificationIdThreeDay =70; // Notification id
    public static final int NotificationIdCancelAfter90minMessage=80; // Notification id
    public static final int CancelNotifNotification=90; // Notification id
    public static final int StartNotifNotification=100; // Notification id



    /**
     * Action strings: the first four are commands handled here, the next four are set on the
     * alarms this receiver arms, and the last is the system boot action. All are compared ignoring
     * case.
     */
    public static final String cancelAlarmMode="cancelTheAlarm";
    public static final String setAlarmMode="setNewAlarm";
    public static final String setTime90minAfternotRead="set90minAfter";

    public static final String setthreeDaysNotRead="setThreeDay";

    public static final String CancelTerminateMode="CancelTerminateAutomatic";
     public static final String StartTerminateMode="RequestPageSrartTerminate";
     public static final String time90minAfterNotReadPendeing="90minNotRead";
     public static final String threeDaysNotReadPendeing="threeDaysNotRead";
     public static final String Boot_Completed="android.intent.action.BOOT_COMPLETED";

    }
