/*
 * Checks the accessibility module through ExampleHost. ModuleMain.check reports status false until
 * the enableAccessibility line registers this app's declared service as enabled, and then reports
 * that service's component name. The manifest entry and the service's static aService counter are
 * also checked directly.
 */
package com.dorrobex.moduleAccessBility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dorrobex.ExampleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {
    private final ExampleHost host = new ExampleHost();

    @Before
    public void setUp() {
        host.start();
    }

    @Test
    public void checkFindsThisAppsServiceOnceEnabled() throws Exception {
        host.call("ModuleMain.check {}");
        host.call("enableAccessibility");
        host.call("ModuleMain.check {}");

        String printed = host.printed.toString();
        assertTrue(printed.contains("ModuleMain.check -> {\"status\":false}"));
        // Android's org.json writes / as \/, hence the escaped slash in the component name.
        assertTrue(printed.contains("ModuleMain.check -> {\"info\":\"com.dorrobex.modulefloatwebview\\/"
                + "com.dorrobex.moduleAccessBility.AccessBilityService\",\"status\":true}"));
    }

    @Test
    public void serviceIsDeclaredAndTracksItsState() {
        Intent declared = new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage("com.dorrobex.modulefloatwebview");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(declared, 0);
        // The manifest must declare the service under the accessibility interface and guard it
        // with BIND_ACCESSIBILITY_SERVICE.
        assertEquals(AccessBilityService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, found.get(0).serviceInfo.permission);

        AccessBilityService service = Robolectric.setupService(AccessBilityService.class);
        service.onServiceConnected();
        // aService reads 1 after connect, 2 after an event and 0 after an interrupt. The event
        // passed is null, so its content is not needed to move the counter.
        assertEquals(1, AccessBilityService.aService);
        service.onAccessibilityEvent(null);
        assertEquals(2, AccessBilityService.aService);
        service.onInterrupt();
        assertEquals(0, AccessBilityService.aService);
    }
}
