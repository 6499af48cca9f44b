/*
 * Lists two in-app purchases, premium and map, as rows that turn green and show a bought label
 * when owned. onCreate gives a first tint from AppState. Every onResume then asks
 * IxroRenAR.billingHelper about both SKUs, saves the answers to the PREFS_IAP preferences and
 * redraws both rows, so the store's answer replaces the first tint. Tapping a row starts that
 * SKU's purchase and redraws at once.
 */
package com.melnerex.mountainpeakar.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.melnerex.mountainpeakar.IxroRenAR;
import com.melnerex.mountainpeakar.R;

import ixroren.ar.AppState;

public class MyIAPActivity extends AppCompatActivity {
    LinearLayout unlockPremiumLayout, unlockMapLayout;
    TextView unlockPremiumText, unlockMapText;
    TextView premiumBoughtText, mapBoughtText;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Load XML
        this.setContentView(R.layout.iap);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        unlockPremiumLayout = findViewById(R.id.llUnlockPremium);
        unlockPremiumLayout.setOnClickListener(this::onUnlockPremiumClicked);
        unlockMapLayout = findViewById(R.id.llUnlockMap);
        unlockMapLayout.setOnClickListener(this::onUnlockMapClicked);
        premiumBoughtText = findViewById(R.id.tvPremiumBought);
        mapBoughtText = findViewById(R.id.tvMapBought);
        unlockPremiumText = findViewById(R.id.tvUnlockPremium);
        unlockMapText = findViewById(R.id.tvUnlockMap);
        // This first tint reads AppState, not the store. onResume always follows onCreate, so
        // refreshPurchases redraws both rows right after, and a row can lose this green if the
        // store reports it as not bought.
        if (AppState.INSTANCE.getArOverlay() != null && AppState.INSTANCE.getArOverlay().isStarted())
        {
            unlockPremiumLayout.setBackgroundColor(getResources().getColor(R.color.green_trans));
            premiumBoughtText.setVisibility(View.VISIBLE);
        }
        if (AppState.INSTANCE.isReady())
        {
            unlockMapLayout.setBackgroundColor(getResources().getColor(R.color.green_trans));
            mapBoughtText.setVisibility(View.VISIBLE);
        }
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Up goes back to the parent activity declared for this one within the same task; every other
     * item falls to the default handling.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onResume() {
        super.onResume();
        refreshPurchases();
    }

    /**
     * The store's answers are written where IxroRenAR reads them at start, and shown on the rows.
     */
    private void refreshPurchases() {
        boolean premium = IxroRenAR.billingHelper.isPurchased(IxroRenAR.premiumSku);
        boolean map = IxroRenAR.billingHelper.isPurchased(IxroRenAR.mapSku);
        // Saved under premium_ok and map_ok with apply(), which updates the in-memory preferences
        // at once and writes to disk in the background, so readers in this process see the new
        // values immediately.
        getSharedPreferences("PREFS_IAP", 0).edit().putBoolean("premium_ok", premium).putBoolean("map_ok", map).apply();
        showRow(unlockPremiumLayout, premiumBoughtText, premium);
        showRow(unlockMapLayout, mapBoughtText, map);
    }

    /**
     * Both states are set either way, so a row tinted earlier goes back to transparent and its
     * label is taken out of the layout with GONE when bought is false.
     */
    private void showRow(LinearLayout row, TextView boughtText, boolean bought) {
        row.setBackgroundColor(bought ? getResources().getColor(R.color.green_trans) : Color.TRANSPARENT);
        boughtText.setVisibility(bought ? View.VISIBLE : View.GONE);
    }

    private void onUnlockPremiumClicked(View v) {
        launchPurchase(IxroRenAR.premiumSku);
    }

    private void onUnlockMapClicked(View v) {
        launchPurchase(IxroRenAR.mapSku);
    }

    private void launchPurchase(String sku) {
        IxroRenAR.billingHelper.purchase(sku);
        // The rows show what isPurchased reports right after purchase returns; the next onResume
        // asks the store again.
        refreshPurchases();
    }
}
