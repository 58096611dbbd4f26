package cl.calretro.stockcheck.handlers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import server.StockCheckServer;

/**
 * Starts the stand-in server of stubs/ once, on a free loopback port, and points HttpPost at it
 * before HttpPost is first loaded.
 */
final class StandIn {

    private static final Path SEED = Path.of("stubs/seed.json");
    private static final StockCheckServer SERVER;
    private static final HttpServer HTTP;

    static {
        try {
            SERVER = new StockCheckServer(SEED);
            HTTP = SERVER.start(0);
            int port = HTTP.getAddress().getPort();
            System.setProperty("stockcheck.server", "http://127.0.0.1:" + port);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private StandIn() { }

    /** Reloads the seed data and signs the app out. */
    static void Reset() throws Exception {
        SERVER.load(SEED);
        Session().SignOut();
    }

    /** Reloads the seed data with one text in it replaced. */
    static void Reset(String text, String replacement) throws Exception {
        Path seed = Files.createTempFile("seed", ".json");
        Files.writeString(seed, Files.readString(SEED).replace(text, replacement));
        SERVER.load(seed);
        Files.delete(seed);
    }

    /** Answers the path with status 200 and an HTML page, as a proxy's error page does. */
    static HttpContext Html(String path) {
        return HTTP.createContext(path, exchange -> {
            byte[] page = "<html><body>Error</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(page); }
        });
    }

    /** Runs the steps while the stand-in holds its answers back: its answer method is synchronized. */
    static void Held(Runnable steps) {
        synchronized (SERVER) {
            steps.run();
        }
    }

    static void RemoveHtml(HttpContext context) {
        HTTP.removeContext(context);
    }

    static Session Session() {
        return new Session(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds, the server's answers arriving meanwhile. */
    static void Await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits until the loading dialog shown by the last request closes. */
    static void AwaitAnswer() throws InterruptedException {
        Dialog loading = ShadowDialog.getLatestDialog();
        Await(() -> !loading.isShowing());
    }

    /** The text of the message dialog shown last. */
    static String DialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String Text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void Type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Signs in through LoginActivity in zone Chillán and answers the screen opened next, if any. */
    static Intent SignIn(String run, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((Spinner) login.findViewById(R.id.al_s_zone)).setSelection(1);
        Type(login, R.id.al_et_run, run);
        Type(login, R.id.al_et_password, password);
        login.findViewById(R.id.al_b_enter).performClick();
        AwaitAnswer();
        return shadowOf(login).getNextStartedActivity();
    }

    static Context Context() {
        return RuntimeEnvironment.getApplication();
    }
}
