/*
 * Shows the privacy policy held in the asset Privacy.txt in a text view, under a toolbar with an
 * Up button. readAssetText rebuilds the text's line breaks by its own rules instead of keeping the
 * file's, and onCreate loads the text after the layout is set.
 */
package com.melnerex.mountainpeakar.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.melnerex.mountainpeakar.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MyPolicyActivity extends AppCompatActivity {
    /**
     * Lines are joined with no separator. A line ending in '.' or ':' gets a newline before it,
     * and a line starting with '.' is replaced by one more newline. Lines "Terms:", "we keep" and
     * "data." give "\nTerms:we keep\ndata.", and a lone "." gives two newlines.
     */
    public static String readAssetText( Context context, String assetName ) throws IOException {
        BufferedReader reader = new BufferedReader( new InputStreamReader( context.getAssets().open(assetName) ) );
        String line;
        StringBuilder builder = new StringBuilder();
        String NEWLINE = System.getProperty("line.separator");
        while( ( line = reader.readLine() ) != null ) {
            if (line.endsWith(".") || line.endsWith(":")) {
                builder.append(NEWLINE);
            }
            if (line.startsWith(".")) {
                line = "";
                builder.append(NEWLINE);
            }
            builder.append( line );
        }
        reader.close();
        return builder.toString();
    }

    private void loadPolicyText() {
        TextView textView = findViewById(R.id.text_policy);
        try {
            textView.setText( readAssetText( this, "Privacy.txt" )  );
        } catch (IOException e) {
            // The policy text stays empty if the asset can't be read
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Load XML
        this.setContentView(R.layout.policy);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Runs after setContentView, since it looks up the text view in the loaded layout.
        loadPolicyText();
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
