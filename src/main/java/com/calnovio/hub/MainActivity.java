/*
 * Starts the app's Capacitor bridge activity with SolanaMwaPlugin registered, so pages in its
 * WebView can call it.
 */
package com.calnovio.hub;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate builds the bridge.
        registerPlugin(SolanaMwaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
