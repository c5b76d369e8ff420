/*
 * All tests share one JDK HttpServer on an ephemeral loopback port, started before the class and
 * stopped after it. url builds addresses on that server, while the refused-connection test uses a
 * port with no listener.
 */
package utilities;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules every screen's network task rests on: RestClient's response is the body of a 2xx
 * answer and null otherwise, a refused connection is thrown as ConnectException, and Utils.isJson
 * tells a JSON object or array from anything else. Plain JVM tests on loopback.
 */
public class RestClientTest {

    private static HttpServer server;

    /** /status/N answers N; any other path echoes the method and the request body with 200. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; url reads the chosen one back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // "/status/" is 8 characters, so "/status/404" gives 404. A non-numeric rest throws
            // inside the handler.
            int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
            // Only status 200 echoes the request. An empty GET body gives "GET " with a trailing
            // space, and any other status sends "Not found".
            byte[] body = (status == 200
                    ? ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : "Not found").getBytes(StandardCharsets.UTF_8);
            // A fixed length equal to the body size, so the client reads exactly these bytes.
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void aRefusedConnectionIsThrownAndLeavesNoResponse() throws Exception {
        int port;
        // The socket is bound to get a free port and closed at once, so connecting there is
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        RestClient client = new RestClient("http://127.0.0.1:" + port + "/", null);
        try {
            client.Execute(RestClient.RequestMethod.GET);
            fail("no ConnectException");
        } catch (ConnectException expected) {
        }
        // The response stays null after the exception, not an empty string.
        assertNull(client.getResponse());
    }

    @Test
    public void onlyASuccessfulAnswerGivesAResponse() throws Exception {
        RestClient missing = new RestClient(url("/status/404"), null);
        missing.Execute(RestClient.RequestMethod.GET);
        assertNull(missing.getResponse());

        RestClient get = new RestClient(url("/page/0/"), null);
        get.Execute(RestClient.RequestMethod.GET);
        // The echo of a bodiless GET keeps the space after the method.
        assertEquals("GET ", get.getResponse());

        RestClient post = new RestClient(url("/comments/new/"), new JSONObject().put("name", "Meera"), null);
        post.executePost();
        // The JSON object is sent as the POST body and echoed back unchanged.
        assertEquals("POST {\"name\":\"Meera\"}", post.getResponse());
    }

    @Test
    public void isJsonTakesObjectsAndArraysOnly() {
        assertTrue(Utils.isJson("{\"id\":30,\"comments\":[]}"));
        assertTrue(Utils.isJson("[{\"pk\":1,\"fields\":{}}]"));
        assertFalse(Utils.isJson(null));
        // The 404 body used above is plain text and is not JSON.
        assertFalse(Utils.isJson("Not found"));
    }
}
