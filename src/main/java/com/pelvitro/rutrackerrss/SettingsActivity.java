package com.pelvitro.rutrackerrss;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// Настройки: трекер, логины и пароли, сохранение по папкам, показ пути к файлу
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
