/*
 * Counts launches in the PREFS_RUN preferences, and keeps a started flag and an orientation flag
 * for the activity that creates it.
 */
package com.melnerex.mountainpeakar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class RunCounter {
    private final Activity activity;
    private int runCount;
    private boolean started = false;
    private boolean landscape = false;

    /**
     * Each construction advances nbRun and saves it. With nothing stored, the default 1 becomes 2,
     * and a stored 5 becomes 6 and wraps to 1. The context must be an Activity, or the cast throws
     * ClassCastException.
     */
    RunCounter(Context context) {
        this.activity = (Activity)context;
        SharedPreferences sharedPref = context.getSharedPreferences("PREFS_RUN", 0);
        // The stored run number cycles from 1 to 5
        this.runCount = sharedPref.getInt("nbRun", 1);
        ++this.runCount;
        if (this.runCount > 5) {
            this.runCount = 1;
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("nbRun", this.runCount);
        editor.apply();
    }

    void stop() {
    }

    void pause() {
    }

    public boolean isStarted() {
        return this.started;
    }

    public void onStart() {
    }

    public void resume() {
    }

    public void suspend() {
    }

    /**
     * The flag is set before onStart runs, so isStarted already returns true inside it.
     */
    public void start() {
        this.started = true;
        this.onStart();
    }

    public void destroy() {
    }

    public void setPortraitMode() {
        this.landscape = false;
    }

    public void setLandscapeMode() {
        this.landscape = true;
    }
}
