/*
 * Registers StudioNativePlugin before BridgeActivity's onCreate builds the bridge, so the bridge
 * starts with the plugin loaded.
 */
package com.talvelia.backgammonstudio;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(StudioNativePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
