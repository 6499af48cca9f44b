/*
 * Checks that the privacy page lays out its policy text by its line rules and shows the action
 * bar.
 */
package com.melnerex.mountainpeakar.activities;

import static org.junit.Assert.assertTrue;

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
        // The expected strings are built from the platform's line separator, the one the page's
        // text uses.
        String nl = System.getProperty("line.separator");
        // a line ending in ":" or "." starts on a new line; a "." line becomes a blank line
        assertTrue(text, text.startsWith(nl + "Privacy policy:" + nl + "This app shows"));
        // Three separators between "with anyone." and "Camera:" show the blank line a "." line
        // turns into.
        assertTrue(text, text.contains("with anyone." + nl + nl + nl + "Camera:"));
        assertTrue(activity.getSupportActionBar().isShowing());
    }
}
