/*
 * Shows the app's settings. The activity sets a toolbar with Up navigation and puts
 * SettingsFragment, built from R.xml.preferences, into the preferences container. The fragment
 * finds three list preferences by key and gives each a click listener that colors the title
 * divider of that list's dialog green. Once its view exists, the fragment also sets a custom
 * selector on the preference list. The three listeners repeat the same steps, each on its own
 * preference's dialog.
 */
package com.melnerex.mountainpeakar.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.melnerex.mountainpeakar.R;

public class MySettingActivity extends AppCompatActivity {
    public static class SettingsFragment extends PreferenceFragment
    {
        private ListPreference initialViewPreference;
        private ListPreference distanceUnitPreference;
        private ListPreference altitudeUnitPreference;

        // Call when the user clicks on the object
        private boolean onInitialViewClick(Preference preference) {
            // Make the title divider of the list dialog green
            AlertDialog dialog = (AlertDialog) initialViewPreference.getDialog();
            // A list preference shows its dialog in its own click handling before it calls this
            // listener, so getDialog returns the open dialog here; the null check covers a click
            // that opened no dialog.
            if (dialog != null) {
                // getIdentifier returns 0 when the platform has no such id; the null check below
                // leaves the dialog as it is when no divider view is found.
                int dividerId = getResources().getIdentifier( "titleDivider", "id", "android");
                View divider = dialog.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor( getResources().getColor(android.R.color.holo_green_dark) );
                }
            }
            // Returning true marks the click as handled, so the preference screen does nothing
            // more with it.
            return true;
        }

        private boolean onDistanceUnitClick(Preference preference) {
            // Make the title divider of the list dialog green
            AlertDialog dialog = (AlertDialog) distanceUnitPreference.getDialog();
            if (dialog != null) {
                int dividerId = getResources().getIdentifier( "titleDivider", "id", "android");
                View divider = dialog.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor( getResources().getColor(android.R.color.holo_green_dark) );
                }
            }
            return true;
        }

        private boolean onAltitudeUnitClick(Preference preference) {
            // Make the title divider of the list dialog green
            AlertDialog dialog = (AlertDialog) altitudeUnitPreference.getDialog();
            if (dialog != null) {
                int dividerId = getResources().getIdentifier( "titleDivider", "id", "android");
                View divider = dialog.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor( getResources().getColor(android.R.color.holo_green_dark) );
                }
            }
            return true;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The fragment's view exists by this callback, and android.R.id.list is the list that
            // holds the preference rows; the check guards against a layout without it.
            View rootView = getView();
            ListView listView  = rootView.findViewById(android.R.id.list);
            if (listView != null) {
                listView.setSelector(R.drawable.list_selector);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The preferences must be added before the lookups below, which find them by key in
            // the inflated hierarchy.
            addPreferencesFromResource(R.xml.preferences);

            // Each key must name a ListPreference in the XML, or the cast throws
            // ClassCastException; a missing key gives null, and that preference keeps no listener.
            initialViewPreference = (ListPreference) getPreferenceManager().findPreference("initial_view");
            if (initialViewPreference != null) {
                initialViewPreference.setOnPreferenceClickListener(this::onInitialViewClick );
            }

            distanceUnitPreference = (ListPreference) getPreferenceManager().findPreference("distanceUnit");
            if (distanceUnitPreference != null) {
                distanceUnitPreference.setOnPreferenceClickListener(this::onDistanceUnitClick );
            }

            altitudeUnitPreference = (ListPreference) getPreferenceManager().findPreference("altitudeUnit");
            if (altitudeUnitPreference != null) {
                altitudeUnitPreference.setOnPreferenceClickListener(this::onAltitudeUnitClick );
            }
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Load XML
        this.setContentView(R.layout.settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Runs on every creation, so after a configuration change the fragment restored by the
        // framework is replaced with a new one.
        this.getFragmentManager().beginTransaction().replace(R.id.preferences,
                new SettingsFragment()).commit();
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
