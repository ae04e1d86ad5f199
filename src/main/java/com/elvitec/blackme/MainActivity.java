package com.elvitec.blackme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.provider.Settings;

/**
 * The app's own screen: switches the feature on and off and holds the settings that the services
 * read from the default preferences.
 */
public class MainActivity extends PreferenceActivity {

    // True while this screen is shown; CancelNotification reopens it then so the switch is read
    // again.
    static boolean aperto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file must define a preference with key "activate", or findPreference returns null
        // and the next line throws.
        addPreferencesFromResource(R.xml.preferences);

        findPreference("activate").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the proposed state and is not stored yet; returning true below lets
                // the switch save it.
                if ((Boolean) newValue) {
                    SharedPreferences Tattivo = getSharedPreferences("Tattivo", Context.MODE_PRIVATE);
                    Tattivo.edit().putInt("Tattivo", 1).apply();
                    // BootReceiverService posts notification 1233 and starts the floating button.
                    startService(new Intent(MainActivity.this, BootReceiverService.class));
                } else {
                    // Turning off leaves resetting "Tattivo" to 0 and removing notification 1233
                    // to CancelNotification.
                    startService(new Intent(MainActivity.this, CancelNotification.class));
                }
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared again in onPause, so it is true only between resume and pause.
        aperto = true;

        SharedPreferences Tattivo = getSharedPreferences("Tattivo", Context.MODE_PRIVATE);
        ((SwitchPreference) findPreference("activate")).setChecked(Tattivo.getInt("Tattivo", 0) == 1);

        // From API 23 the overlay needs the user's grant, given on the system's own screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            // Opens again on every resume until the grant is given.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        aperto = false;
    }
}
