/*
 * Drives the plugin modules from scripted lines under Robolectric. start builds a MainActivity
 * with a UZWebView as its content. call turns one line into either a simulated Android event or a
 * module method call, and close invokes every loaded module's onClean. After each line,
 * androidPart advances the main looper, creates, starts or destroys the services the code asked
 * for, and prints new toasts, started activities and the state of each float window. All output
 * goes into printed, which the tests read.
 */
package com.dorrobex;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.dorrobex.moduleAccessBility.AccessBilityService;
import com.dorrobex.moduleAccessBility.ModuleMain;
import com.dorrobex.moduleCheckFloat.ModuleCheckFloat;
import com.dorrobex.moduleHttpServer.MainActivity;
import com.dorrobex.moduleHttpServer.ModuleHttpServer;
import com.dorrobex.modulefloatwebview.Dome;
import com.dorrobex.modulefloatwebview.FloatWebView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine's part, under Robolectric: MainActivity with a UZWebView on it, the four modules
 * loaded into it, and each line of the file named by -Dcalls run as the page or the user would.
 * Run: mvn -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * The word before the dot in a module line picks the class here, and that class needs a public
     * constructor taking a UZWebView, because call builds modules that way.
     */
    private static final Map<String, Class<? extends UZModule>> MODULES = Map.of(
            "Dome", Dome.class, "ModuleCheckFloat", ModuleCheckFloat.class,
            "ModuleMain", ModuleMain.class, "ModuleHttpServer", ModuleHttpServer.class);

    public final StringBuilder printed = new StringBuilder();
    public MainActivity activity;
    public UZWebView webView;
    /**
     * Modules are made on first use and kept, so later lines reach the same instance; close walks
     * them in the order they were created.
     */
    public final Map<String, UZModule> modules = new LinkedHashMap<>();
    /**
     * One controller per service class: starting the same class again sends another start command
     * to the existing instance, and a stop removes the controller and destroys the service.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /**
     * Counts how many entries of the cumulative shown-toast list have already been printed, so
     * each pass prints only the new ones.
     */
    private int toastsShown;
    /**
     * Only run sets this, so tests that drive a host directly keep standard output quiet.
     */
    private boolean echo;

    @Test
    public void run() throws Exception {
        echo = true;
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (!line.isBlank()) call(line.trim());
        }
        close();
    }

    public void start() {
        // setup takes the activity through create, start and resume, so MainActivity has
        // registered its ServerManager before any line runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = new UZWebView(activity);
        activity.setContentView(webView);
    }

    public void call(String line) throws Exception {
        print("> " + line);
        // The line is split into at most four words, so the last keeps its spaces: "page a event
        // {"id": 7}" gives page, a, event and the whole JSON.
        String[] words = line.split(" ", 4);
        Application app = RuntimeEnvironment.getApplication();
        switch (words[0]) {
            case "back":
                // Returns RESULT_CANCELED with no data to the web view, as when the user comes
                // back from a screen that a module opened for a result.
                webView.onActivityResult(Activity.RESULT_CANCELED, null);
                break;
            case "allowOverlay":
                ShadowSettings.setCanDrawOverlays(true);
                break;
            case "enableAccessibility":
                // Lists this package's services that declare the accessibility interface and marks
                // them enabled in the shadow AccessibilityManager. It then creates the service and
                // feeds it a connect and one click event.
                Intent declared = new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName());
                List<AccessibilityServiceInfo> enabled = new ArrayList<>();
                for (ResolveInfo info : app.getPackageManager().queryIntentServices(declared, PackageManager.GET_META_DATA)) {
                    enabled.add(new AccessibilityServiceInfo(info, app));
                }
                shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                        .setEnabledAccessibilityServiceList(enabled);
                AccessBilityService service = Robolectric.setupService(AccessBilityService.class);
                service.onServiceConnected();
                service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED));
                break;
            case "page":
                Object bridge = shadowOf(FloatWebView.windowList.get(words[1]).webView).getJavascriptInterface("floatWebView");
                // words[2] must name a method on the floatWebView bridge that takes one String;
                // setAccessible lets invoke work even when the bridge's class is not public.
                Method method = bridge.getClass().getMethod(words[2], String.class);
                method.setAccessible(true);
                method.invoke(bridge, words.length > 3 ? words[3] : "{}");
                break;
            case "sleep":
                // This is a real wall-clock wait; "sleep 0" serves only to get another androidPart
                // pass.
                Thread.sleep(Long.parseLong(words[1]));
                break;
            default:
                // Any other line reads "Module.method json": "ModuleMain.check {}" loads
                // ModuleMain if needed and calls its jsmethod_check with a context holding {}.
                String[] call = line.split(" ", 2);
                String[] target = call[0].split("\\.");
                UZModule module = modules.get(target[0]);
                if (module == null) {
                    module = MODULES.get(target[0]).getConstructor(UZWebView.class).newInstance(webView);
                    modules.put(target[0], module);
                }
                JSONObject params = new JSONObject(call.length > 1 ? call[1] : "{}");
                // Every answer the module sends through this context, now or on a later pass, is
                // printed as "ModuleMain.check -> {...}", so one call can print several answers.
                UZModuleContext context = new UZModuleContext(webView, params, ret -> print(call[0] + " -> " + ret));
                module.getClass().getMethod("jsmethod_" + target[1], UZModuleContext.class).invoke(module, context);
        }
        androidPart();
    }

    /** The page closes: the engine cleans each module. */
    public void close() throws Exception {
        // onClean is looked up on UZModule because it is not public there; invoke still runs each
        // module's own override.
        Method onClean = UZModule.class.getDeclaredMethod("onClean");
        onClean.setAccessible(true);
        for (UZModule module : modules.values()) {
            onClean.invoke(module);
        }
        androidPart();
    }

    /** Runs the main looper and the services that were started or stopped, then shows the screen. */
    private void androidPart() throws Exception {
        // Runs the main-looper tasks that fall due within the next second of Robolectric's clock,
        // advancing the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Replays each recorded startService. The class is built and created once, then given
        // onStartCommand with flags 0 and a start id counting up from 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                services.put(type, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // A stop for a class never started here is dropped.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(Class.forName(intent.getComponent().getClassName()));
            if (service != null) service.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();

        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The toast text is read from the shadow's private text field.
            print("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            print("activity: " + intent.toUri(0));
        }
        for (FloatWebView window : FloatWebView.windowList.values()) {
            print(String.format("window %s url=%s x=%d y=%d w=%d h=%d gravity=0x%x flags=0x%x visible=%b eval=%s",
                    window._thisName, shadowOf(window.webView).getLastLoadedUrl(), window.layoutParams.x,
                    window.layoutParams.y, window.layoutParams.width, window.layoutParams.height,
                    window.layoutParams.gravity, window.layoutParams.flags, window.isShow(),
                    shadowOf(window.webView).getLastEvaluatedJavascript()));
        }
    }

    private void print(String text) {
        if (echo) System.out.println(text);
        printed.append(text).append('\n');
    }
}
