/*
 * onCreate applies the stored theme and sets up a toolbar whose up arrow goes back. It then binds
 * each check box to its key: the box starts from the stored value (false when absent), and every
 * change is written immediately. Both listeners share the one preferences object captured in
 * onCreate.
 */
package com.pridanor.currentAffairs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Two switches kept in the default shared preferences: "turnOffChat", read by the chat screens,
 * and "muteNotification", read by the chat service before it notifies.
 */
public class SettingsActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public CheckBox turnOffChatBox, muteNotificationBox;
    public int mThemeId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Theme
        mThemeId = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getInt("nightMode", mThemeId);
        // A stored theme id of 0 means none chosen yet, so the base theme is saved and applied.
        if (mThemeId != 0) {
            setTheme(mThemeId);
        } else {
            mThemeId = R.style.AppTheme_Base;
            getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
            setTheme(mThemeId);
        }
        setContentView(R.layout.settings);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // These switches live in the default preferences, not in BOOT_PREF where the theme and
        // user data are kept. Readers must open the same file to see them.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        turnOffChatBox = (CheckBox) findViewById(R.id.turnOffChat);
        // The stored value is set before the listener is attached, so restoring it triggers no
        // write-back.
        turnOffChatBox.setChecked(prefs.getBoolean("turnOffChat", false));
        turnOffChatBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit saves the value before returning, so a screen opened right after reads
                // the new setting.
                prefs.edit().putBoolean("turnOffChat", isChecked).commit();
            }
        });

        muteNotificationBox = (CheckBox) findViewById(R.id.muteNotification);
        muteNotificationBox.setChecked(prefs.getBoolean("muteNotification", false));
        muteNotificationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("muteNotification", isChecked).commit();
            }
        });
    }
}
