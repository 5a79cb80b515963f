/*
 * Runs ApiClient against an HttpServer on a free loopback port. Each test fills replies with a
 * status and a body or redirect target per path, then calls ApiClient. It checks both the returned
 * string and what handle recorded in seen for each request. The first test covers the form POST
 * and the error strings for an unreadable body, a non-200 status and a missing api.url. The second
 * routes a request for another host through this server as the gateway, and follows a 302. The
 * third tests the parsing helpers on their own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ApiClient and HttpRequest against an HTTP server on 127.0.0.1. MicroEmulator's Connector needs
 * no set-up outside the emulator: "http://" URLs open through java.net.HttpURLConnection.
 */
public class ApiClientTest {

  /** One request as the server saw it: "METHOD uri", then the headers asked about, then the body. */
  static final class Seen {
    String line;
    String onlineHost;
    String referer;
    String contentType;
    String body;
  }

  private HttpServer server;
  private String base;
  private final List<Seen> seen = new Vector<Seen>();
  /** Replies by path: {status, body or Location}. */
  private final Hashtable<String, String[]> replies = new Hashtable<String, String[]>();

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port, and base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    // Cleared after each test so the gateway set by the redirect test does not route later tests
    // through this server.
    System.clearProperty("proxy.gateway");
    server.stop(0);
  }

  /**
   * Records the request before replying, so seen holds requests that got error statuses too. Every
   * path a test calls needs an entry in replies; without one, reply is null and the handler
   * throws.
   */
  private void handle(HttpExchange ex) throws java.io.IOException {
    Seen s = new Seen();
    s.line = ex.getRequestMethod() + " " + ex.getRequestURI();
    s.onlineHost = ex.getRequestHeaders().getFirst("X-Online-Host");
    s.referer = ex.getRequestHeaders().getFirst("Referer");
    s.contentType = ex.getRequestHeaders().getFirst("Content-Type");
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    InputStream in = ex.getRequestBody();
    for (int ch; (ch = in.read()) != -1; ) {
      bos.write(ch);
    }
    s.body = bos.toString("UTF-8");
    seen.add(s);
    String[] reply = replies.get(ex.getRequestURI().getPath());
    int status = Integer.parseInt(reply[0]);
    // A 302 is sent with length -1, meaning no body, and reply[1] as Location. Any other status
    // sends reply[1] as the body with its exact byte length.
    if (status == 302) {
      ex.getResponseHeaders().set("Location", reply[1]);
      ex.sendResponseHeaders(302, -1);
    } else {
      byte[] b = reply[1].getBytes("UTF-8");
      ex.sendResponseHeaders(status, b.length);
      ex.getResponseBody().write(b);
    }
    ex.close();
  }

  /**
   * api.url is left out when apiUrl is null, which produces the -105 case. The two form fields are
   * fixed so the posted body can be checked.
   */
  private static Hashtable<String, String> params(String apiUrl) {
    Hashtable<String, String> p = new Hashtable<String, String>();
    if (apiUrl != null) {
      p.put("api.url", apiUrl);
    }
    p.put("user", "ann");
    p.put("item", "7");
    return p;
  }

  @Test
  public void requestPostsFormAndReportsErrors() {
    replies.put("/api", new String[] {"200", "0,ok,3"});
    assertEquals("0,ok,3", ApiClient.request(params(base + "/api"), false));
    Seen s = seen.get(0);
    assertEquals("POST /api", s.line);
    assertEquals("application/x-www-form-urlencoded", s.contentType);
    // Compared as sets because Hashtable's iteration order, and so the field order in the body, is
    // not fixed.
    assertEquals(new HashSet<String>(Arrays.asList("user=ann", "item=7")),
        new HashSet<String>(Arrays.asList(s.body.split("&"))));
    // No gateway is set in this test, so no X-Online-Host header is expected.
    assertNull(s.onlineHost);

    // No leading numeric code: asked once more, then -107.
    seen.clear();
    replies.put("/bad", new String[] {"200", "<html>"});
    assertEquals("-107,Get The Wrong Data:<html>", ApiClient.request(params(base + "/bad"), false));
    assertEquals(2, seen.size());

    replies.put("/gone", new String[] {"404", "no"});
    assertEquals("-100,ResponseCode=404", ApiClient.request(params(base + "/gone"), false));

    assertEquals("-105,No [api.url] in the Hashtable", ApiClient.request(params(null), false));
  }

  @Test
  public void requestThroughGatewayFollowsRedirect() {
    // Points the gateway at the test server, so the connection comes here even though the URL
    // names another host.
    System.setProperty("proxy.gateway", "127.0.0.1:" + server.getAddress().getPort());
    replies.put("/pay", new String[] {"302", "http://api.example.test/done"});
    replies.put("/done", new String[] {"200", "0,paid"});
    assertEquals("0,paid", ApiClient.request(params("http://wap.gateway.example/pay?v=2"), true));
    assertEquals(2, seen.size());
    Seen post = seen.get(0);
    assertEquals("POST /pay?v=2", post.line);
    // The expected X-Online-Host ports differ, 9080 for the first request and 80 for the followed
    // one, though neither URL names a port.
    assertEquals("wap.gateway.example:9080", post.onlineHost);
    assertNull(post.referer);
    Seen get = seen.get(1);
    // The redirect is followed as a GET to the Location's path, with the first request's full URL
    // as Referer; the first request carries none.
    assertEquals("GET /done", get.line);
    assertEquals("api.example.test:80", get.onlineHost);
    assertEquals("http://wap.gateway.example/pay?v=2", get.referer);
  }

  @Test
  public void splitGetFieldParseCode() {
    // Empty fields between or after separators are kept, e.g. "1,ok," gives three fields with the
    // last one empty.
    assertArrayEquals(new String[] {"a", "", "b"}, ApiClient.split("a,,b", ","));
    assertArrayEquals(new String[] {"1", "ok", ""}, ApiClient.split("1,ok,", ","));
    assertArrayEquals(new String[] {"abc"}, ApiClient.split("abc", ","));
    assertNull(ApiClient.split(" ", ","));
    assertNull(ApiClient.split(null, ","));

    // getField counts from 1. Index 0, an index past the last field, or a string with no separator
    // all give null.
    assertEquals("ok", ApiClient.getField("1,ok,", 2));
    assertEquals("", ApiClient.getField("1,ok,", 3));
    assertNull(ApiClient.getField("200", 1));
    assertNull(ApiClient.getField("1,ok", 0));
    assertNull(ApiClient.getField("1,ok", 3));

    assertEquals(0, ApiClient.parseCode("0,ok"));
    assertEquals(-107, ApiClient.parseCode("-107,x"));
    assertEquals(-110, ApiClient.parseCode("ok"));
    // A text that does not begin with a number before the comma gives -110, including one with a
    // leading space and the empty string.
    assertEquals(-110, ApiClient.parseCode(" 5,x"));
    assertEquals(-110, ApiClient.parseCode(""));
  }
}
