package ru.cydazo.sleepsounds;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Главная activity: регистрация локальных Capacitor-плагинов до super.onCreate()
 * (требование BridgeActivity — plugin registration before super).
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Локальные плагины (Java) — зарегистрировать ДО super.onCreate()
        registerPlugin(SleepAudioPlugin.class);
        registerPlugin(VoiceRecorderPlugin.class);
        registerPlugin(OemSettingsPlugin.class);
        registerPlugin(RuStorePayPlugin.class);
        // Keep super.onCreate() as the last call here and add any new plugin above it, with the
        // other registerPlugin calls.
        super.onCreate(savedInstanceState);
    }
}
