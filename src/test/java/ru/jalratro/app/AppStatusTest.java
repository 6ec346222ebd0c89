package ru.jalratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The availability checks and Api.request's errors, against stubs/AppStatusServer on api.url's port. */
@RunWith(RobolectricTestRunner.class)
public class AppStatusTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("session", 0);
    private Process server;

    private int port() throws Exception { return new URL(BuildConfig.API_URL).getPort(); }
    private void start(int minimumVersionCode, boolean maintenance) throws Exception {
        stop();
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/AppStatusServer.java", String.valueOf(port()), String.valueOf(minimumVersionCode)));
        if (maintenance) command.add("maintenance");
        server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // the stub prints its address once it listens
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }
    @After
    public void stop() throws Exception {
        if (server != null) { server.destroy(); server.waitFor(); server = null; }
    }

    @Test
    public void theScannerSavesAndClosesOnMaintenanceOrARequiredUpdateAndStaysOpenOtherwise() throws Exception {
        BatchScannerActivity scanner = Robolectric.buildActivity(BatchScannerActivity.class).setup().get();
        BatchScannerActivityTest.scan(scanner, "ENV-1");
        BatchScannerActivityTest.scan(scanner, "ENV-2");
        start(0, true);
        Ui.waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertEquals("[\"ENV-1\",\"ENV-2\"]", prefs.getString("scanner_qrs", ""));

        start(BuildConfig.VERSION_CODE + 1, false);
        BatchScannerActivity outdated = Robolectric.buildActivity(BatchScannerActivity.class).setup().get();
        Ui.waitFor(outdated::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(outdated).getResultCode());

        start(BuildConfig.VERSION_CODE, false);
        BatchScannerActivity open = Robolectric.buildActivity(BatchScannerActivity.class).setup().get();
        for (int tick = 0; tick < 3; tick++) { Ui.idle(4000); Thread.sleep(300); }
        Ui.idle(0);
        assertFalse(open.isFinishing());
    }

    @Test
    public void maintenanceHidesTheLockBehindANotice() throws Exception {
        start(0, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Ui.text(main.getWindow().getDecorView(), "Идут технические работы. Зайдите позже."));
    }

    @Test
    public void apiErrorsCarryTheServersDetailAndANonJsonReplySaysTheServerIsDown() throws Exception {
        start(0, false);
        try { Api.request("/unknown", "GET", null, ""); fail(); }
        catch (Api.ApiError error) { assertEquals(404, error.code); assertEquals("Not Found", error.getMessage()); }
        stop();

        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        other.createContext("/api/", exchange -> {
            boolean json = exchange.getRequestURI().getPath().endsWith("/object");
            byte[] body = (json ? "{\"detail\":{\"message\":\"Код уже использован\"}}" : "<html>Bad Gateway</html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(json ? 409 : 502, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        other.start();
        try {
            try { Api.request("/object", "POST", new org.json.JSONObject(), "token"); fail(); }
            catch (Api.ApiError error) { assertEquals("Код уже использован", error.getMessage()); assertTrue(error.detail.has("message")); }
            try { Api.request("/html", "GET", null, ""); fail(); }
            catch (Exception error) { assertEquals("Сервер недоступен (502). Попробуйте ещё раз.", error.getMessage()); }
        } finally {
            other.stop(0);
        }
    }
}
