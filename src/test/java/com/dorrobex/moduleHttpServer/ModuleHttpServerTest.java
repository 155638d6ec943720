package com.dorrobex.moduleHttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dorrobex.ExampleHost;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ModuleHttpServerTest {
    private final ExampleHost host = new ExampleHost();
    private int port;

    @Before
    public void setUp() throws Exception {
        host.start();
        File site = new File(host.activity.getFilesDir(), "site");
        site.mkdirs();
        Files.write(new File(site, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // Binding port 0 makes the system pick a free port; the socket is closed at once so the
        // server can take that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
    }

    @After
    public void tearDown() throws Exception {
        // Closing the host cleans the modules, which stops any server a test left running.
        host.close();
    }

    private void start(String types) throws Exception {
        host.call("ModuleHttpServer.startServer {\"port\":\"" + port + "\",\"path\":\"fs://site\",\"types\":\"" + types + "\"}");
    }

    private String get(String path) throws IOException {
        // A refused connection or an error status makes getInputStream throw IOException.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private boolean printed(String text) {
        return host.printed.toString().contains(text);
    }

    @Test
    public void startServesTheFolderAsAWebsite() throws Exception {
        Files.write(new File(host.activity.getFilesDir(), "site/index.html").toPath(), "home".getBytes(StandardCharsets.UTF_8));
        start("2");
        // startServer answers twice: first with status, port and types, then with code 200 and the
        // URL.
        assertTrue(printed("ModuleHttpServer.startServer -> {\"status\":\"true\",\"port\":\"" + port + "\",\"types\":\"2\""));
        assertTrue(printed("\"code\":200,\"msg\":\"http:\\/\\/127.0.0.1:" + port + "\"}"));
        assertEquals("hello", get("/a.txt"));
        // With types 2, the root path serves index.html.
        assertEquals("home", get("/"));

        start("2");
        // A second start while the server runs is refused with status false.
        assertTrue(printed("ModuleHttpServer.startServer -> {\"status\":\"false\",\"msg\":\"服务已开启\"}"));
    }

    @Test
    public void typesOneBrowsesTheFolder() throws Exception {
        start("1");
        // With types 1, the root path lists the folder as links instead.
        assertTrue(get("/").contains("<a href=\"/a.txt\">a.txt</a>"));
    }

    @Test
    public void getRunStateAndStopServer() throws Exception {
        // Stopping before anything runs must not keep the later start from working.
        host.call("ModuleHttpServer.stopServer {}");
        start("2");
        host.call("ModuleHttpServer.getRunState {}");
        assertTrue(printed("ModuleHttpServer.getRunState -> {\"status\":\"true\",\"state\":\"true\"}"));

        host.call("ModuleHttpServer.stopServer {}");
        assertTrue(printed("\"code\":201,\"msg\":\"stop\"}"));
        host.call("ModuleHttpServer.getRunState {}");
        assertTrue(printed("ModuleHttpServer.getRunState -> {\"status\":\"true\",\"state\":\"false\"}"));
        try {
            get("/a.txt");
            throw new AssertionError("server still answers");
        } catch (IOException expected) {
        }
    }

    @Test
    public void portInUseGivesError() throws Exception {
        int free = port;
        try (ServerSocket taken = new ServerSocket(0)) {
            port = taken.getLocalPort();
            start("2");
            // A port that is already bound gives code 400 and no 200. The next start on a free
            // port still succeeds, so a failed start leaves the module able to start again.
            assertTrue(printed("\"code\":400"));
            assertFalse(printed("\"code\":200"));

            port = free;
            start("2");
        }
        assertTrue(printed("\"code\":200,\"msg\":\"http:\\/\\/127.0.0.1:" + port + "\"}"));
        assertEquals("hello", get("/a.txt"));
    }

    @Test
    public void restartedByTheSystemWithoutSettingsStopsItself() {
        // With apiTypes, apiPort, apiPath and mServer all null, a start command must make
        // CoreService call stopSelf.
        ModuleHttpServer.apiTypes = ModuleHttpServer.apiPort = ModuleHttpServer.apiPath = null;
        CoreService.mServer = null;
        CoreService service = Robolectric.buildService(CoreService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pageCloseStopsARunningServer() throws Exception {
        start("2");
        ExampleHost other = new ExampleHost();
        other.start();
        other.call("ModuleHttpServer.getRunState {}");
        other.close();
        // When another page's module closes, the server keeps running; only closing the host that
        // started it stops it.
        assertTrue(CoreService.isrun);
        host.close();
        assertTrue(printed("\"code\":201,\"msg\":\"stop\"}"));
        assertFalse(CoreService.isrun);
    }

    @Test
    public void serverManagerRelaysBroadcastsAndRunsTheService() throws Exception {
        // The callback is set directly, so relayed broadcasts print as bare JSON with no call
        // prefix.
        ModuleHttpServer.mJsCallback = new UZModuleContext(host.webView, new JSONObject(),
                ret -> host.printed.append(ret).append('\n'));
        Application app = RuntimeEnvironment.getApplication();
        ServerManager.serverStart(app, "http://127.0.0.1:8080");
        // The sends are broadcasts. The sleep 0 pass runs the main looper, so the receiver
        // registered by MainActivity's ServerManager relays them.
        host.call("sleep 0");
        assertTrue(printed("{\"status\":\"true\",\"code\":200,\"msg\":\"http:\\/\\/127.0.0.1:8080\"}"));
        ServerManager.serverError(app, "broken");
        ServerManager.serverStop(app);
        host.call("sleep 0");
        // The error and the stop arrive in the order sent, each with status true and its own code.
        assertTrue(printed("{\"status\":\"true\",\"code\":400,\"msg\":\"broken\"}\n{\"status\":\"true\",\"code\":201,\"msg\":\"stop\"}"));

        // startService reads these statics. The pass after it lets the host create CoreService and
        // run its start command, after which the real server answers.
        ModuleHttpServer.apiPort = String.valueOf(port);
        ModuleHttpServer.apiTypes = "2";
        ModuleHttpServer.apiPath = new File(host.activity.getFilesDir(), "site").getPath();
        ServerManager manager = new ServerManager(host.activity);
        manager.startService();
        host.call("sleep 0");
        assertEquals("hello", get("/a.txt"));
        manager.stopService();
        host.call("sleep 0");
        assertFalse(CoreService.isrun);
    }
}
