/*
 * Robolectric tests of the SDK's Http bridge calls against a local JDK HttpServer whose /echo
 * handler answers 201 with an X-Test header and a body of the method, the X-Tag value and the
 * request body joined by bars. Each call returns a status at once and reports its outcome later as
 * an event tagged with the id the test passed, which awaitParams and paramsOf turn into the
 * event's parameter array.
 */
package mobi.oneway.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    private HttpServer server;
    private String base;
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the method, the X-Tag header and the request body.
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = (exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("X-Tag") + "|" + body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Test", "yes");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // HEAD gets -1, meaning no body; other methods get the exact body length.
            exchange.sendResponseHeaders(201, head ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (!head) {
                    os.write(out);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        sdk = new SdkTestSupport();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private JSONArray awaitParams(String id) throws Exception {
        return paramsOf(sdk.awaitEvent("\"" + id + "\""));
    }

    private static JSONArray paramsOf(String event) throws Exception {
        // Keeps the text from the bracket two characters after the first quote-comma-bracket up
        // to, but not including, the final character, so an event ending in ,["g1",...]) yields
        // the array ["g1",...].
        return new JSONArray(event.substring(event.indexOf("\",[") + 2, event.length() - 1));
    }

    @Test
    public void getSendsJoinedHeadersAndReportsTheResponse() throws Exception {
        // Two values for the same name; the expected echo a; b shows they reached the server as
        // one joined value.
        JSONArray headers = new JSONArray("[[\"X-Tag\",\"a\"],[\"X-Tag\",\"b\"]]");
        assertEquals("ok", sdk.call("Http", "get", "g1", base + "/echo", headers, 2000, 2000).getString("status"));
        String event = sdk.awaitEvent("\"g1\"");
        assertTrue(event, event.contains("\"HTTP\",\"COMPLETE\""));
        JSONArray params = paramsOf(event);
        // Parameter slots used here: 1 is the URL, 2 the body, 3 the status code and 4 the
        // response headers.
        assertEquals(base + "/echo", params.getString(1));
        assertEquals("GET|a; b|", params.getString(2));
        assertEquals(201, params.getInt(3));
        // The JDK server's header map writes the name as X-test, and the test expects that
        // spelling back.
        assertTrue(params.getJSONArray(4).toString().contains("[\"X-test\",\"yes\"]"));
    }

    @Test
    public void postSendsTheBody() throws Exception {
        sdk.call("Http", "post", "p1", base + "/echo", "hello", null, null, null);
        // No X-Tag was sent, so the echo holds the text null in its place.
        assertEquals("POST|null|hello", awaitParams("p1").getString(2));
    }

    @Test
    public void headReportsStatusWithoutBody() throws Exception {
        sdk.call("Http", "head", "h1", base + "/echo", null, null, null);
        JSONArray params = awaitParams("h1");
        assertEquals("", params.getString(2));
        assertEquals(201, params.getInt(3));
    }

    @Test
    public void failuresAreReported() throws Exception {
        int closedPort;
        // Opening and closing a server socket leaves a port with nothing listening, so the request
        // must fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        sdk.call("Http", "get", "f1", "http://127.0.0.1:" + closedPort + "/", null, 2000, 2000);
        assertTrue(sdk.awaitEvent("\"f1\"").contains("\"FAILED\""));

        // A header entry that is not a pair is rejected in the call's own result, with no event
        // needed.
        assertEquals("MAPPING_HEADERS_FAILED",
                sdk.call("Http", "get", "f2", base, new JSONArray("[\"notAPair\"]"), null, null).getString("error"));
    }

}
