/*
 * Finds the app's launcher activity through the package manager as a launcher would, runs it
 * through create, start and resume, and prints its title and one line per top-level preference
 * with its state.
 */
package com.elvitec.blackme;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as the launcher does and prints the screen it shows. Not a test:
 * run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws when no activity answers the launcher intent, and it picks the first when
        // several do.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo;
        launch.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // asSubclass throws a ClassCastException if the resolved class is not an Activity; the
        // cast below assumes a PreferenceActivity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();

        System.out.println("== " + activity.getTitle());
        PreferenceScreen screen = ((PreferenceActivity) activity).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            String state = "";
            if (p instanceof TwoStatePreference) state = ((TwoStatePreference) p).isChecked() ? "[on]" : "[off]";
            // getEntry is null when the stored value matches no entry, which prints "[null]";
            // other preferences print an empty state.
            if (p instanceof ListPreference) state = "[" + ((ListPreference) p).getEntry() + "]";
            System.out.println(p.getTitle() + " " + state);
        }
    }
}
