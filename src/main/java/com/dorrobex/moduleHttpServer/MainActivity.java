/*
 * Hosts the HTTP server plumbing: onCreate builds a ServerManager for this activity and registers
 * it, and onDestroy unregisters it before the platform teardown.
 */
package com.dorrobex.moduleHttpServer;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    private ServerManager mServerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mServerManager = new ServerManager(this);
        mServerManager.register();
    }

    @Override
    protected void onDestroy() {
        mServerManager.unRegister();
        super.onDestroy();
    }
}
