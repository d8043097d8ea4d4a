/*
 * Shows a text chosen by the refusal code passed in the intent, and closes when the button is
 * pressed.
 */
package com.app.rtt.permissions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.realtimetracker.R;

/** Tells the user why the server refused the device, by the code of its answer. */
public class DeviceCheckActivity extends AppCompatActivity {
    private static final String EXTRA_CODE = "code";

    public static void start(Activity activity, int code) {
        activity.startActivity(new Intent(activity, DeviceCheckActivity.class).putExtra(EXTRA_CODE, code));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_check_layout);

        int code = getIntent().getIntExtra(EXTRA_CODE, 0);
        // Codes 1103, 1104 and 1105 have their own texts. Any other code gets the generic text,
        // including the 0 used when the extra is absent, and the code is passed as a format
        // argument to whichever string is chosen.
        int text = code == 1103 ? R.string.device_check_1103
                : code == 1104 ? R.string.device_check_1104
                : code == 1105 ? R.string.device_check_1105 : R.string.device_check_other;
        ((TextView) findViewById(R.id.check_text)).setText(getString(text, code));
        findViewById(R.id.close_button).setOnClickListener(view -> finish());
    }
}
