/*
 * Calls the SDK helpers (root check, package list, HTTP task, photo saving, push-id report) as
 * plain library calls under Robolectric, with GameServer started before any test. Answers that
 * arrive later are awaited by the small Request and Report wrappers. Each wrapper fires one call
 * and then loops through TestSupport.waitFor, which idles the main looper and polls every 20 ms.
 * The test fails after 15 s if no answer has been stored.
 */
package com.obvator.mobilesdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.shgame.sg220.TestSupport.waitFor;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.obvator.mobilesdk.sdk.httphelper.AsyncHttpTask;
import com.obvator.mobilesdk.sdk.medialibrary.MediaLibrary;
import com.obvator.mobilesdk.sdk.notification.RemoteNotification;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import gameserver.GameServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK helpers as library calls. */
@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest {

    /**
     * Runs once before every test in the class, because the demo.example requests and the push-id
     * reports expect the server's answers.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        GameServer.startOnce();
    }

    /**
     * Each call uses a fresh Request, since the captured result field is never reset.
     */
    static class Request extends AsyncHttpTask {
        AsyncHttpTaskResult result;

        @Override
        protected void onPostExecute(AsyncHttpTaskResult result) {
            // The only place the result is stored. If it arrived as null, run would keep waiting
            // until waitFor fails the test.
            this.result = result;
        }

        AsyncHttpTaskResult run(String... params) {
            execute(params);
            waitFor("HTTP answer", () -> result != null);
            return result;
        }
    }

    /**
     * Reports a push id for uid "10001" and flattens the callback to "ok|msg|tags", for example
     * "1|registered cid-1|vip".
     */
    static class Report {
        String answer;

        Report(String vendorCid) {
            RemoteNotification.reportNotificationID(RuntimeEnvironment.getApplication(), "10001", "s-1", "fcm",
                    vendorCid, "s1", "vip", (ok, msg, tags) -> answer = ok + "|" + msg + "|" + tags);
            waitFor("report answer", () -> answer != null);
        }
    }

    @Test
    public void isRootMatchesSuOnPath() {
        // Expects isRoot to be true exactly when some PATH directory holds an executable su, so
        // the result follows the machine running the test.
        boolean su = Arrays.stream(System.getenv("PATH").split(File.pathSeparator))
                .anyMatch(dir -> new File(dir, "su").canExecute());
        assertEquals(su, Utility.isRoot());
    }

    @Test
    public void allPackagesIncludeInstalledOnes() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.chat";
        // Registers an extra package with Robolectric's package manager. containsAll lets other
        // installed packages appear as well, as long as both the app's own package and com.chat
        // are listed.
        shadowOf(context.getPackageManager()).installPackage(chat);
        assertTrue(Utility.getAllPackage(context).stream().map(p -> p.packageName).collect(Collectors.toList())
                .containsAll(Arrays.asList("vn.shgame.sg220", "com.chat")));
    }

    @Test
    public void httpTaskGetsAndPosts() throws IOException {
        AsyncHttpTask.AsyncHttpTaskResult get = new Request().run("http://demo.example/api/a/GET/mobile/CharacterDemo");
        assertEquals(200, get.httpCode);
        assertTrue(new String(get.responseData, StandardCharsets.UTF_8).contains("\"area_name\":\"S1 - Dragon\""));

        // The three parameters go in as URL, method and form body. A single parameter, as in the
        // GET above, is a plain GET.
        AsyncHttpTask.AsyncHttpTaskResult post = new Request().run("http://demo.example/api/a/POST/mobile/VoteDemo", "POST", "token=helper-post");
        assertEquals(200, post.httpCode);
        assertEquals("{\"status\":\"success\",\"message\":\"VOTED!\"}", new String(post.responseData, StandardCharsets.UTF_8));

        // Port 0 lets the system pick a free port. A response length of 0 in sendResponseHeaders
        // makes HttpServer use chunked encoding, so the task must read the body without a
        // Content-Length.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        chunked.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("no length".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        chunked.start();
        try {
            AsyncHttpTask.AsyncHttpTaskResult noLength = new Request().run("http://localhost:" + chunked.getAddress().getPort() + "/");
            assertEquals(200, noLength.httpCode);
            assertEquals("no length", new String(noLength.responseData, StandardCharsets.UTF_8));
        } finally {
            // Stops the server even when an assertion fails, so its thread and port do not outlive
            // the test.
            chunked.stop(0);
        }

        // For a path the server has no answer for, the test expects code 0, no data, and the
        // exception kept in ex. HttpURLConnection raises FileNotFoundException when reading a 404
        // body.
        AsyncHttpTask.AsyncHttpTaskResult missing = new Request().run("http://demo.example/nothing");
        assertEquals(0, missing.httpCode);
        assertNull(missing.responseData);
        assertTrue(missing.ex instanceof FileNotFoundException);
    }

    @Test
    public void savingMissingImageThrows() {
        assertThrows(FileNotFoundException.class, () -> MediaLibrary.saveImageToPhotoLib(
                RuntimeEnvironment.getApplication(), "/no/such/image.png", "title", "description"));
    }

    @Test
    public void pushIdReportAnswersFromServer() throws IOException {
        assertEquals("1|registered cid-1|vip", new Report("cid-1").answer);
        // An empty vendor cid is refused by the server with ok 0, while the tags still come back
        // as "vip".
        assertEquals("0|uid and cid required|vip", new Report("").answer);

        // the report goes over HTTPS only: with no HTTPS way to the server it fails
        String port = System.getProperty("https.proxyPort");
        // A socket opened on a free port and closed straight away leaves a port with nothing
        // listening, so HTTPS connections through it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            assertEquals("-1|null|null", new Report("cid-2").answer);
        } finally {
            // Restores the earlier proxy port so later reports in the same JVM reach the server
            // again.
            System.setProperty("https.proxyPort", port);
        }
    }
}
