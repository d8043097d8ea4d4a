package com.app.lgtlogin;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/** The screen that adds a device to the account; only its start is used here. */
public class AddDeviceActivity extends AppCompatActivity {

    public static void startActivityForResult(Activity activity, String imei, boolean fromRegistration, int requestCode) {
        Intent intent = new Intent(activity, AddDeviceActivity.class);
        intent.putExtra("imei", imei);
        intent.putExtra("from_registration", fromRegistration);
        activity.startActivityForResult(intent, requestCode);
    }
}
