/*
 * Shows a login form whose caption comes from the starting intent, requires both fields, and then
 * asks the account server about the login on a background task. When the answer's "result" is
 * "1000", the activity saves the login, the password and the raw answer to the default preferences
 * and finishes with RESULT_OK. Any other result, or an answer that is not JSON, only shows a toast
 * and leaves the form open.
 */
package com.app.lgtlogin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;

import org.json.JSONException;
import org.json.JSONObject;

/** The login form: checks login and password with the account server and stores them. */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ((TextView) findViewById(R.id.login_caption)).setText(getIntent().getStringExtra("login_caption"));
        EditText loginEdit = findViewById(R.id.login_edit);
        EditText passwordEdit = findViewById(R.id.login_password_edit);

        findViewById(R.id.login_button).setOnClickListener(view -> {
            String login = loginEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString();
            // The login is trimmed before this check but the password is not, so a password of
            // only spaces passes while a login of only spaces is refused.
            if (login.length() == 0 || password.length() == 0) {
                CustomTools.ShowToast(this, getString(R.string.field_required));
                return;
            }
            Connection.TaskAccountInfoThread task = new Connection.TaskAccountInfoThread(getApplicationContext());
            task.delegate = response -> {
                try {
                    if (new JSONObject(response).getString("result").equals("1000")) {
                        // commit() writes synchronously before finish() runs, and the answer is
                        // kept under a key per login, e.g. "last_req_ann" for the login "ann".
                        preferences.edit().putString("pref_lgt_login", login).putString("pref_lgt_passwd", password)
                                .putString("last_req_" + login, response).commit();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        CustomTools.ShowToast(this, getString(R.string.login_refused));
                    }
                } catch (JSONException e) {
                    CustomTools.ShowToast(this, getString(R.string.imei_invalid_update));
                }
            };
            // The last parameter is the stored device IMEI, "" when none was saved; the language
            // is the app's chosen one, not necessarily the system's.
            task.setParams(login, password, Commons.getCurrentLocale(this), preferences.getString("pref_imei", ""));
            task.start();
        });
    }
}
