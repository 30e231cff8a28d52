/*
 * Registers the user with a first and last name. Both are trimmed and required. They are sent with
 * the device's ANDROID_ID as a "register" call. On status "ok" the user_id from the first element
 * of the answer array is saved through Prefs.setUserID and the screen closes. Otherwise a message
 * from Prefs.getDescForCodeError or a generic error is shown.
 */
package ir.cyrenex.khatm.ui.activity;

import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.prefs.setTypeface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the user with the khatm server by first and last name and keeps the user id it gives.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    EditText etFirstName, etLastName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTypeface setTypeface = new setTypeface(this);
        // Applies IRANSansRegular to every TextView under rootView, including the fields and the
        // register button.
        setTypeface.setAllTextViewInView(this, setTypeface.getTypefaceIRANSANSRegular(), findViewById(R.id.rootView));
        etFirstName = (EditText) findViewById(R.id.first_name);
        etLastName = (EditText) findViewById(R.id.last_name);
        findViewById(R.id.register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimming means a field of only spaces counts as empty and is refused below.
        String firstName = etFirstName.getText().toString().trim();
        String lastName = etLastName.getText().toString().trim();
        // Stops before any request if either name is blank, so the server is never called with a
        // missing field.
        if (firstName.isEmpty() || lastName.isEmpty()) {
            Toast.makeText(this, getString(R.string.fill_all_fields), Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("method", "register");
            // The key is spelled exactly as the request sends it. Changing the spelling changes
            // what the server receives.
            json.put("frist_name", firstName);
            json.put("last_name", lastName);
            // Sends the device's Settings.Secure.ANDROID_ID with the names as user_android_app_id.
            json.put("user_android_app_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AsyncHttpClient().get("http://api.example/bot/api.php?params=" + json, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getString("status").equals("ok")) {
                        // On success, answer is read as an array and user_id comes from its first
                        // element. In the error branch, answer is read as an object instead.
                        // finish returns to whichever screen opened registration.
                        Prefs.setUserID(RegisterActivity.this, response.getJSONArray("answer").getJSONObject(0).getString("user_id"));
                        finish();
                    } else {
                        String msg = Prefs.getDescForCodeError(response.getJSONObject("answer").getInt("code"), RegisterActivity.this);
                        // Unknown codes give null from getDescForCodeError, so the generic error
                        // text is shown instead.
                        Toast.makeText(RegisterActivity.this, msg != null ? msg : getString(R.string.status_is_error), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A reply in another shape is only logged. The screen stays open with no
                    // message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(RegisterActivity.this, getString(R.string.faild_api), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Both failure callbacks show the same text, whether or not the body parsed as
                // JSON.
                Toast.makeText(RegisterActivity.this, getString(R.string.faild_api), Toast.LENGTH_LONG).show();
            }
        });
    }
}
