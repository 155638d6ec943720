/*
 * Checks the overlay-permission module. check and checkFloadPermission answer false before the
 * allowOverlay line and true after it. Both settings-opening methods start the overlay permission
 * screen for this package and answer only when the host simulates coming back.
 */
package com.dorrobex.moduleCheckFloat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.dorrobex.ExampleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ModuleCheckFloatTest {
    private final ExampleHost host = new ExampleHost();

    @Before
    public void setUp() {
        host.start();
    }

    @Test
    public void checkTellsWhetherOverlaysAreAllowed() throws Exception {
        host.call("ModuleCheckFloat.check {}");
        host.call("ModuleCheckFloat.checkFloadPermission {}");
        host.call("allowOverlay");
        host.call("ModuleCheckFloat.check {}");
        host.call("ModuleCheckFloat.checkFloadPermission {}");

        String printed = host.printed.toString();
        assertTrue(printed.contains("ModuleCheckFloat.check -> {\"status\":false}"));
        // checkFloadPermission keeps status true both times and gives its answer in permission,
        // while check puts the answer in status.
        assertTrue(printed.contains("ModuleCheckFloat.checkFloadPermission -> {\"status\":true,\"permission\":false}"));
        assertTrue(printed.contains("ModuleCheckFloat.check -> {\"status\":true}"));
        assertTrue(printed.contains("ModuleCheckFloat.checkFloadPermission -> {\"status\":true,\"permission\":true}"));
    }

    @Test
    public void openSettingsAnswersOnReturn() throws Exception {
        for (String method : new String[] {"openFloadSetting", "openset"}) {
            host.call("ModuleCheckFloat." + method + " {}");
            // Each call starts one activity for a result, which is taken and removed here, so each
            // loop pass sees its own.
            ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
            assertEquals("package:com.dorrobex.modulefloatwebview", started.intent.getDataString());
            assertTrue(!host.printed.toString().contains("ModuleCheckFloat." + method + " ->"));

            // No answer comes until the back line returns to the web view, and the answer is
            // status true even though back reports RESULT_CANCELED.
            host.call("back");
            assertTrue(host.printed.toString().contains("ModuleCheckFloat." + method + " -> {\"status\":true}"));
        }
    }
}
