/*
 * Shows the splash layout for six seconds, then finishes itself and starts IxroRenAR from a
 * java.util.Timer task. That task runs on the timer's own thread, not the main thread. onDestroy
 * cancels the timer, so leaving the splash early starts nothing.
 */
package com.melnerex.mountainpeakar.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melnerex.mountainpeakar.IxroRenAR;
import com.melnerex.mountainpeakar.R;

import java.util.Timer;
import java.util.TimerTask;

public class MySplashScreen extends Activity {
    private Timer splashTimer;
    private boolean timerScheduled = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        // Start the main activity after a delay.
        splashTimer = new Timer();
        splashTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
                startActivity(new Intent(MySplashScreen.this, IxroRenAR.class));
            }
        }, 6000);  //Let's wait 6 seconds before shutting ourselves down
        timerScheduled = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set only after the task is scheduled; cancel drops the pending task and
        // purge clears it from the queue.
        if (timerScheduled) {
            splashTimer.cancel();
        }
        splashTimer.purge();
    }
}
