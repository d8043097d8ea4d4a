/*
 * Runs as a screen without a layout that asks for the permissions given by the starting activity
 * and ends with a result code. If any permission calls for a rationale, it first shows a dialog
 * that can't be dismissed, and the dialog's OK button starts the request; otherwise the request
 * starts at once. The system's answer arrives in onRequestPermissionsResult, which sets the result
 * and finishes.
 */
package com.app.rtt.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.app.realtimetracker.R;
import com.lib.service.ApiHelper;

/** Asks for the given permissions and returns RESULT_OK when all are granted, RESULT_CANCELED otherwise. */
public class PermissionActivity extends AppCompatActivity {
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final int PERMISSION_REQUEST = 1;

    public static void startForResult(Activity activity, String[] permissions, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PermissionActivity.class).putExtra(EXTRA_PERMISSIONS, permissions), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        boolean rationale = false;
        // One permission needing a rationale is enough to show the dialog for the whole set.
        for (String permission : permissions)
            rationale |= ApiHelper.shouldShowPermissionRationale(this, permission);

        if (rationale) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.permission_rationale)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, i) -> ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST))
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, which Android gives when the request is interrupted, counts as
        // refused. Otherwise every entry must be granted, so one granted and one denied gives
        // RESULT_CANCELED.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        setResult(granted ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
