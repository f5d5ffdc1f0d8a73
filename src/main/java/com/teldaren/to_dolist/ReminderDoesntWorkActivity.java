/*
 * Shows a help screen with a toolbar, a themed background and a button that opens the system
 * battery optimization settings. That settings action only exists from Android 6.0 (API 23), so on
 * older versions onCreate hides the button and shows a separate text view instead, and the click
 * handler checks the version again before sending the intent.
 */
package com.teldaren.to_dolist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

public class ReminderDoesntWorkActivity extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_doesnt_work);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);

        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            findViewById(R.id.openBSBtn).setVisibility(View.GONE);
            findViewById(R.id.openBSmanuallyTV).setVisibility(View.VISIBLE);
        }

        SharedPreferences preferences = getSharedPreferences(getString(R.string.app_prefs), Context.MODE_PRIVATE);
        // The theme flag is read from app_prefs using a literal key rather than a string resource.
        boolean isLessFun = preferences.getBoolean("LessFunPreference", false);
        getWindow().setBackgroundDrawableResource(isLessFun ? R.color.colorBackgroundLessFun : R.color.colorBackground);
    }

    public void onOpenBatterySettings(View view) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
        }
    }


}
