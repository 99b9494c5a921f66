package com.lorvonia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Notification taps open this activity through FocusStore.openApp, carrying EXTRA_OPEN_FOCUS.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the native focus plugin before the bridge starts.
        registerPlugin(LorvoniaFocusPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
