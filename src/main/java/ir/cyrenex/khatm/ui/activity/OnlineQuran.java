/*
 * Lets the user request a page to read and set a daily reading time. Requesting sends a "request"
 * call with the stored user id. On status "ok" it stores the page and the current time in Prefs,
 * tells AlarmManagerBroadcastReceiver to check again after MINUTES_TO_READ, and opens the page in
 * QuranActivity. Setting a time replaces every row in Database, cancelling each old alarm by
 * broadcast before its row is deleted, then arms the new one.
 */
package ir.cyrenex.khatm.ui.activity;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.database.Database;
import ir.cyrenex.khatm.database.moudle.Time;
import ir.cyrenex.khatm.prefs.AlarmManagerBroadcastReceiver;
import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.prefs.setTypeface;
import ir.cyrenex.khatm.ui.widget.LoadingButton;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Online khatm: asks the server for a page to read and opens it, and keeps the daily reading time
 * whose reminders the alarm receiver arms.
 */
public class OnlineQuran extends AppCompatActivity implements View.OnClickListener {

    /** Minutes after the start of the reading time, or after a request, before the reminders. */
    static final int MINUTES_TO_READ = 90;
    /**
     * Shows a loading state from the moment a request starts until onFinish restores its text.
     */
    LoadingButton btnRequestPage;
    Button btnReadingTime;
    /**
     * Holds the reading time. After setReadingTime it contains just the one new row.
     */
    Database db;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_quran);
        setTypeface setTypeface = new setTypeface(this);
        setTypeface.setAllTextViewInView(this, setTypeface.getTypefaceIRANSANSRegular(), findViewById(R.id.rootView));
        btnRequestPage = (LoadingButton) findViewById(R.id.request_page);
        btnReadingTime = (Button) findViewById(R.id.reading_time);
        btnRequestPage.setOnClickListener(this);
        btnReadingTime.setOnClickListener(this);
        db = new Database(this);
        // Shows the stored time, if any, as soon as the screen opens.
        showReadingTime(db.getAllTimes());
    }

    private void showReadingTime(List<Time> times) {
        // With no stored time, the button keeps its layout text. With several, only the first row
        // by id is shown.
        if (!times.isEmpty()) {
            btnReadingTime.setText(String.format(getString(R.string.reading_time_is), times.get(0).getHourMin()));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.request_page) {
            requestPage();
        } else {
            // Opens at 20:00 in 24-hour mode. The chosen time goes to setReadingTime only when the
            // user confirms.
            new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    setReadingTime(new Time(hourOfDay, minute));
                }
            }, 20, 0, true).show();
        }
    }

    /** Replaces the stored reading time, cancelling the alarms of the earlier one. */
    void setReadingTime(Time time) {
        // Each old time is cancelled before its row is deleted, because the cancel intent needs
        // its hour and minute.
        for (Time old : db.getAllTimes()) {
            sendBroadcast(alarmIntent(AlarmManagerBroadcastReceiver.cancelAlarmMode, old));
            db.deleteTime(old);
        }
        db.addTime(time);
        // Arms the new time only after it is stored, so the database and the alarms agree.
        sendBroadcast(alarmIntent(AlarmManagerBroadcastReceiver.setAlarmMode, time));
        showReadingTime(db.getAllTimes());
    }

    private Intent alarmIntent(String action, Time time) {
        Intent intent = new Intent(this, AlarmManagerBroadcastReceiver.class);
        intent.setAction(action);
        intent.putExtra("hour", time.getHour());
        intent.putExtra("min", time.getMin());
        // Every alarm intent carries the same delay of 90 minutes under the key "90min".
        intent.putExtra("90min", MINUTES_TO_READ);
        return intent;
    }

    private void requestPage() {
        btnRequestPage.showLoading();
        JSONObject json = new JSONObject();
        try {
            json.put("method", "request");
            // If the user has not registered, getUserID gives null, and JSONObject.put drops the
            // key, so the request goes without user_id.
            json.put("user_id", Prefs.getUserID(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text is placed directly in the params query value, the same way
        // RegisterActivity and ActivityNotificationsList build their requests.
        new AsyncHttpClient().get("http://api.example/bot/api.php?params=" + json, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getString("status").equals("ok")) {
                        int page = response.getJSONObject("answer").getInt("page_number");
                        // Stored before anything else, so Prefs.getJSONObjectMethods_termination
                        // can later name this page and getDaysNotReading counts from now.
                        Prefs.setLastRequestPage(OnlineQuran.this, page);
                        Prefs.setLastTimeReading(OnlineQuran.this);

                        // Asks the receiver to act MINUTES_TO_READ minutes from now for this page.
                        Intent check = new Intent(OnlineQuran.this, AlarmManagerBroadcastReceiver.class);
                        check.setAction(AlarmManagerBroadcastReceiver.setTime90minAfternotRead);
                        check.putExtra("time", MINUTES_TO_READ);
                        check.putExtra("page", page);
                        sendBroadcast(check);

                        Intent intent = new Intent(OnlineQuran.this, QuranActivity.class);
                        intent.putExtra("page", page);
                        startActivity(intent);
                    } else {
                        // A status other than "ok" is expected to carry answer.code. Codes 1 to 4
                        // map to texts, and any other code falls back to the generic error text.
                        String msg = Prefs.getDescForCodeError(response.getJSONObject("answer").getInt("code"), OnlineQuran.this);
                        Toast.makeText(OnlineQuran.this, msg != null ? msg : getString(R.string.status_is_error), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A reply without status or answer is only logged. The user sees no message,
                    // just the button returning to its text.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(OnlineQuran.this, getString(R.string.faild_api), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(OnlineQuran.this, getString(R.string.faild_api), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
                // Runs after success or failure alike, so the loading state always ends.
                btnRequestPage.showButtonText();
            }
        });
    }
}
