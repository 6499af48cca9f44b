package com.melnerex.mountainpeakar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.melnerex.mountainpeakar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyAndSettingsTest {

    @Test
    public void privacyPageShowsThePolicyTextWithItsLineRules() {
        MyPolicyActivity activity = Robolectric.setupActivity(MyPolicyActivity.class);
        String text = ((TextView) activity.findViewById(R.id.text_policy)).getText().toString();
        String nl = System.getProperty("line.separator");
        // a line ending in ":" or "." starts on a new line; a "." line becomes a blank line
        assertTrue(text, text.startsWith(nl + "Privacy policy:" + nl + "This app shows"));
        assertTrue(text, text.contains("with anyone." + nl + nl + nl + "Camera:"));
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void settingsShowTheThreeListsAndStoreAChoice() {
        MySettingActivity activity = Robolectric.setupActivity(MySettingActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.preferences);
        assertNotNull(fragment);
        ListPreference distance = (ListPreference) fragment.findPreference("distanceUnit");
        ListPreference altitude = (ListPreference) fragment.findPreference("altitudeUnit");
        ListPreference initial = (ListPreference) fragment.findPreference("initial_view");
        assertEquals("1", distance.getValue());
        assertEquals("1", altitude.getValue());
        assertEquals(3, initial.getEntryValues().length);

        distance.setValue("2");
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(activity).getString("distanceUnit", null));
        // a click on a list opens its dialog; the click handler tints it and reports the click handled
        assertTrue(altitude.getOnPreferenceClickListener().onPreferenceClick(altitude));
    }
}
