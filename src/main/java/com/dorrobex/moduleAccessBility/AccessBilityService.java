/*
 * Accessibility service that records its lifecycle in the static aService flag: 1 once connected,
 * 2 after any event, and 0 on interrupt. Each callback is also logged.
 */
package com.dorrobex.moduleAccessBility;

import android.accessibilityservice.AccessibilityService;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class AccessBilityService extends AccessibilityService {
    /**
     * Starts at 0 and is shared process-wide.
     */
    public static int aService = 0;
    private String TAG = "zaima";

    @Override
    public void onServiceConnected(){
        Log.d(TAG, "onServiceConnected: ");
        aService = 1;
    }
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.d(TAG, "onAccessibilityEvent: ");
        aService = 2;
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "onInterrupt: ");
        aService = 0;
    }
}
