/*
 * Fetches the server's notices with one GET request when the screen is created and shows them in a
 * vertical RecyclerView. Each item of the reply's answer array becomes a NotificationServer, and
 * the adapter is set only after the whole array has been read. A parse error or a failed request
 * shows a Toast and leaves the list empty.
 */
package ir.cyrenex.khatm.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.adapters.NotificationListAdapter;
import ir.cyrenex.khatm.database.moudle.NotificationServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the notices of the khatm server.
 */
public class ActivityNotificationsList extends AppCompatActivity {

    RecyclerView recyclerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The layout manager is set before the request starts, so the adapter can be attached as
        // soon as the reply arrives.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The method name travels as a JSON object in the params query value. Nothing else is
        // sent.
        new AsyncHttpClient().get("http://api.example/bot/api.php?params={\"method\":\"notifications\"}", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    List<NotificationServer> notifications = new ArrayList<>();
                    // Throws JSONException if answer is missing or is not an array, which sends
                    // control to the catch below.
                    JSONArray answer = response.getJSONArray("answer");
                    for (int i = 0; i < answer.length(); i++) {
                        JSONObject item = answer.getJSONObject(i);
                        // title and content are read with getString, so one item lacking either
                        // aborts the whole list. image_url is optional.
                        notifications.add(new NotificationServer(item.getString("title"), item.getString("content"), item.optString("image_url")));
                    }
                    // A new adapter is built only after every item parses, so the list never shows
                    // a partial result.
                    recyclerView.setAdapter(new NotificationListAdapter(ActivityNotificationsList.this, notifications));
                } catch (JSONException e) {
                    // A reply that is JSON but not in the expected shape lands here, not in
                    // onFailure.
                    Toast.makeText(ActivityNotificationsList.this, getString(R.string.status_is_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(ActivityNotificationsList.this, getString(R.string.faild_api), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(ActivityNotificationsList.this, getString(R.string.faild_api), Toast.LENGTH_LONG).show();
            }
        });
    }
}
