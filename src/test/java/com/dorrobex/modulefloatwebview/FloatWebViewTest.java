/*
 * Checks the float web view module end to end. Dome calls create windows held in the static
 * FloatWebView.windowList. The tests then read each window's layout params, its web view shadow,
 * the window manager's views and the foreground service the host started. Touches are driven by
 * dispatching raw MotionEvents, and the page side through the host's page line, which calls the
 * window's floatWebView JavaScript interface.
 */
package com.dorrobex.modulefloatwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import com.dorrobex.ExampleHost;
import com.dorrobex.moduleHttpServer.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatWebViewTest {
    private final ExampleHost host = new ExampleHost();

    @Before
    public void setUp() throws Exception {
        // windowList and openService are static, so they are reset here; otherwise windows and the
        // flag would carry over from an earlier test.
        FloatWebView.windowList.clear();
        FloatWebView.openService = false;
        host.start();
    }

    /**
     * Grants the overlay permission first, because create without it opens settings instead of
     * making a window.
     */
    private FloatWebView create(String name) throws Exception {
        host.call("allowOverlay");
        host.call("Dome.create {\"name\":\"" + name + "\",\"url\":\"http://127.0.0.1/page.html\"}");
        return FloatWebView.windowList.get(name);
    }

    private List<View> windowViews() {
        Object windowManager = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager lists every view added to it, which shows whether a window is
        // really on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    @Test
    public void createWithoutPermissionPromptsAndOpensSettings() throws Exception {
        host.call("Dome.create {\"name\":\"a\",\"url\":\"http://127.0.0.1/\"}");

        assertTrue(host.printed.toString().contains("Dome.create -> {\"status\":false"));
        assertTrue(host.printed.toString().contains("toast: 当前无权限，请授权"));
        // Without the permission, create answers status false, shows a toast and starts the
        // overlay settings screen for this package with request code 0, and no window is made.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        assertEquals("package:com.dorrobex.modulefloatwebview", started.intent.getDataString());
        assertEquals(0, started.requestCode);
        assertTrue(FloatWebView.windowList.isEmpty());

        host.call("back");
        // endsWith checks that the toast is the last line printed. So each back answers from the
        // current permission state: denied first, then granted after allowOverlay.
        assertTrue(host.printed.toString().endsWith("toast: 授权失败\n"));
        host.call("allowOverlay");
        host.call("back");
        assertTrue(host.printed.toString().endsWith("toast: 授权成功\n"));
    }

    @Test
    public void createAddsWindowAndStartsForegroundService() throws Exception {
        host.call("allowOverlay");
        host.call("Dome.create {\"name\":\"a\",\"url\":\"http://127.0.0.1/\",\"w\":300,\"h\":200,\"x\":10,\"y\":20,"
                + "\"noTouch\":true,\"noLimit\":true,\"followTouch\":true,\"stickSide\":true}");
        host.call("Dome.create {\"name\":\"b\",\"url\":\"widget://index.html\",\"center\":true}");
        // A name alone is enough to make a window.
        host.call("Dome.create {\"name\":\"c\"}");
        assertTrue(FloatWebView.windowList.containsKey("c"));

        FloatWebView a = FloatWebView.windowList.get("a");
        assertTrue(host.printed.toString().contains("Dome.create -> {\"status\":true,\"msg\":\"OK\"}"));
        assertTrue(windowViews().contains(a.webView));
        assertEquals("http://127.0.0.1/", shadowOf(a.webView).getLastLoadedUrl());
        assertEquals(300, a.layoutParams.width);
        assertEquals(200, a.layoutParams.height);
        assertEquals(20, a.layoutParams.y);
        // noTouch and noLimit set their window flags, while followTouch and stickSide set the
        // fields that the later touch handling reads.
        assertTrue((a.layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertTrue((a.layoutParams.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
        assertTrue(a.needFollowTouch && a.needStickSide);
        FloatWebView b = FloatWebView.windowList.get("b");
        assertEquals("file:///android_asset/widget/index.html", shadowOf(b.webView).getLastLoadedUrl());
        assertEquals(Gravity.CENTER, b.layoutParams.gravity);

        // The host created this service in androidPart because create started it. Its notification
        // must use the manager id, the favicon icon and a tap intent for MainActivity.
        FloatWebViewService service = (FloatWebViewService) host.services.get(FloatWebViewService.class).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(FloatWebViewService.MANAGER_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(R.drawable.favicon, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void offsetAndSizeMoveTheWindow() throws Exception {
        FloatWebView window = create("a");
        host.call("Dome.offset {\"name\":\"a\",\"x\":40,\"y\":80}");
        host.call("Dome.size {\"name\":\"a\",\"w\":120,\"h\":90}");

        // These are the params attached to the view, not the layoutParams field, so this shows the
        // new values reached the window.
        WindowManager.LayoutParams shown = (WindowManager.LayoutParams) window.webView.getLayoutParams();
        assertEquals(40, shown.x);
        assertEquals(80, shown.y);
        assertEquals(120, shown.width);
        assertEquals(90, shown.height);
    }

    @Test
    public void flagsAndGravityChange() throws Exception {
        FloatWebView window = create("a");
        host.call("Dome.noTouch {\"name\":\"a\",\"noTouch\":true}");
        host.call("Dome.noLimit {\"name\":\"a\",\"noLimit\":true}");
        host.call("Dome.canFocus {\"name\":\"a\",\"canFocus\":true}");
        host.call("Dome.center {\"name\":\"a\",\"center\":true}");

        int flags = window.layoutParams.flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
        // canFocus true clears FLAG_NOT_FOCUSABLE and false sets it again, and center false
        // restores LEFT|TOP gravity.
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        assertEquals(Gravity.CENTER, window.layoutParams.gravity);

        host.call("Dome.noTouch {\"name\":\"a\",\"noTouch\":false}");
        host.call("Dome.canFocus {\"name\":\"a\",\"canFocus\":false}");
        host.call("Dome.center {\"name\":\"a\",\"center\":false}");
        assertEquals(0, window.layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertTrue((window.layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        assertEquals(Gravity.LEFT | Gravity.TOP, window.layoutParams.gravity);
    }

    /**
     * Sends a down, a move and an up, all at one timestamp: x goes from fromX to toX and y from 50
     * to 60. sleep 0 then gives the host a pass to run queued work.
     */
    private void drag(FloatWebView window, int fromX, int toX) throws Exception {
        long now = SystemClock.uptimeMillis();
        window.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        window.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 60, 0));
        window.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 60, 0));
        host.call("sleep 0");
    }

    @Test
    public void followTouchDragsAndStickSideSnapsToTheNearerSide() throws Exception {
        FloatWebView window = create("a");
        host.call("Dome.followTouch {\"name\":\"a\",\"followTouch\":true}");
        drag(window, 10, 40);
        // From x 0 and y 0, the drag adds 40-10 = 30 across and 60-50 = 10 down.
        assertEquals(30, window.layoutParams.x);
        assertEquals(10, window.layoutParams.y);

        host.call("Dome.stickSide {\"name\":\"a\",\"stickSide\":true}");
        // Turning stickSide on snaps the window at once, here to the left edge.
        assertEquals(0, window.layoutParams.x);
        // rightSide is the x that puts the window against the right edge. With rightSide 1000, a
        // move of 501 lands at 501, past the middle, so x becomes 1000. Moving back 500 lands
        // exactly on 500, which goes to 0, so the midpoint counts as left.
        int rightSide = window.displayMetrics.widthPixels - window.webView.getWidth();
        drag(window, 10, 10 + rightSide / 2 + 1);
        assertEquals(rightSide, window.layoutParams.x);
        drag(window, 100, 100 - rightSide / 2);
        assertEquals(0, window.layoutParams.x);
    }

    @Test
    public void showAndHide() throws Exception {
        FloatWebView window = create("a");
        host.call("Dome.hide {\"name\":\"a\"}");
        // hide makes the view INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, window.webView.getVisibility());
        host.call("Dome.show {\"name\":\"a\"}");
        assertEquals(View.VISIBLE, window.webView.getVisibility());
    }

    @Test
    public void removeTheLastWindowStopsTheService() throws Exception {
        FloatWebView window = create("a");
        assertNotNull(host.services.get(FloatWebViewService.class));
        host.call("Dome.remove {\"name\":\"a\"}");

        // Removing the last window takes the view off the window manager and empties windowList.
        // The stop it asks for makes the host destroy the service and drop it from services.
        assertFalse(windowViews().contains(window.webView));
        assertTrue(FloatWebView.windowList.isEmpty());
        assertNull(host.services.get(FloatWebViewService.class));
    }

    @Test
    public void evalRunsScriptInTheWindow() throws Exception {
        FloatWebView window = create("a");
        host.call("Dome.eval {\"name\":\"a\",\"jsstring\":\"document.title='x'\"}");
        // eval hands jsstring to the web view to evaluate, as the shadow records.
        assertEquals("document.title='x'", shadowOf(window.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void unknownNameIsReported() throws Exception {
        create("a");
        host.call("Dome.offset {\"name\":\"nobody\",\"x\":1}");
        // Another window exists, so this checks the lookup by name, not just an empty list.
        assertTrue(host.printed.toString().contains("Dome.offset -> {\"status\":false,\"msg\":\"悬浮窗不存在\"}"));
    }

    @Test
    public void pageBridgeActsOnItsWindowAndSendsEvents() throws Exception {
        FloatWebView window = create("a");
        // The page line calls the window's floatWebView bridge as the page's own script would.
        host.call("page a hide {\"name\":\"a\"}");
        assertFalse(window.isShow());
        host.call("page a event {\"name\":\"a\",\"eventName\":\"clicked\",\"data\":{\"id\":7}}");
        // Events from the page come back, with msg event, through the context of the create call
        // that made the window.
        assertTrue(host.printed.toString().contains(
                "Dome.create -> {\"status\":true,\"msg\":\"event\",\"eventName\":\"clicked\",\"data\":{\"id\":7}}"));
        WebViewClient client = shadowOf(window.webView).getWebViewClient();
        client.shouldOverrideUrlLoading(window.webView, "http://127.0.0.1/next.html");
        assertEquals("http://127.0.0.1/next.html", shadowOf(window.webView).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(window.webView, "http://elsewhere.example/");
        assertEquals("http://127.0.0.1/next.html", shadowOf(window.webView).getLastLoadedUrl());
        assertEquals("http://elsewhere.example/", shadowOf(host.activity).getNextStartedActivity().getDataString());
        // remove through the bridge also takes the window out of windowList.
        host.call("page a remove {\"name\":\"a\"}");
        assertTrue(FloatWebView.windowList.isEmpty());
    }
}
