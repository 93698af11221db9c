/*
 * Requests the permissions in PERMISSIONS and shows the settings fragment only while READ_CONTACTS
 * is granted, checking both when created and again after the user answers.
 */
package com.api.speakcallername;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

/**
 * Launcher. Asks for the permissions that the receivers check on every broadcast, and shows
 * Activity_settings once READ_CONTACTS is granted, since it queries the contacts as it is created.
 */
public class MainActivity extends Activity {
    static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before API 23 permissions come with the install, so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(PERMISSIONS, 0);
        }
        // The request is answered asynchronously, so on a first run this usually finds
        // READ_CONTACTS missing and shows nothing until onRequestPermissionsResult.
        show_settings();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The results are not read; show_settings asks the system again.
        show_settings();
    }

    private void show_settings() {
        // The null check keeps an existing settings fragment, such as one restored after
        // recreation, from being replaced.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && getFragmentManager().findFragmentById(android.R.id.content) == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new Activity_settings()).commit();
        }
    }
}
