/*
 * Drives the cache-recording filter end to end. Real HTTP fetches through the started web app
 * check the recorded entries and the /Debug page. Proxy-backed requests and responses load the
 * filter from several threads. The matcher's loose and strict comparisons are checked against
 * hand-built entries. Each test gets a new matcher whose initializeRequest starts the recording,
 * so traffic from an earlier test is not counted.
 */
package deploy.sqe.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import deploy.sqe.cache.CacheResultMatcher.Entry;

/**
 * Serves a codebase under target/ through the web app's own web.xml, in embedded Jetty.
 */
public class CacheCountingFilterTest
{
   /**
    * Shared by every test and set once in startWebApp.
    */
   static Server server;
   static String codebase;
   CacheResultMatcher matcher;

   @BeforeClass
   public static void startWebApp() throws Exception
   {
      File webapp = new File("webapp");
      new File(webapp, "WEB-INF").mkdirs();
      // REPLACE_EXISTING lets a rerun overwrite the copy an earlier run left under webapp; basedir
      // must be set as a system property or the path can't be built.
      Files.copy(Paths.get(System.getProperty("basedir"), "src/main/webapp/WEB-INF/web.xml"),
            new File(webapp, "WEB-INF/web.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
      // Three bytes, which is why the debug test expects ContentLength: 3.
      Files.write(new File(webapp, "app.jar").toPath(), "jar".getBytes());

      // Port 0 lets the system pick a free port; the real one is read back from the connector only
      // after start.
      server = new Server(new InetSocketAddress("localhost", 0));
      server.setHandler(new WebAppContext(webapp.getPath(), "/"));
      server.start();
      codebase = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
   }

   @AfterClass
   public static void stopWebApp() throws Exception
   {
      server.stop();
   }

   @Before
   public void initialize() throws Exception
   {
      matcher = new CacheResultMatcher("test", codebase);
      // Recording starts anew for each test, so its entries hold only its own traffic.
      matcher.initializeRequest();
   }

   /**
    * An ifModifiedSince of 0 sends no If-Modified-Since header. getResponseCode sends the request
    * and waits for the reply, so the request is recorded before this returns.
    */
   static HttpURLConnection fetch(String path, long ifModifiedSince) throws Exception
   {
      HttpURLConnection connection = (HttpURLConnection) new URL(codebase + path).openConnection();
      connection.setIfModifiedSince(ifModifiedSince);
      connection.getResponseCode();
      return connection;
   }

   static String read(String path) throws Exception
   {
      try(InputStream in = fetch(path, 0).getInputStream(); Scanner scanner = new Scanner(in)) {
         // The \\A delimiter matches only at the start of input, so next returns the whole body as
         // one token.
         return scanner.useDelimiter("\\A").next();
      }
   }

   @Test
   public void recordsEachRequestWithItsStatus() throws Exception
   {
      // The first fetch is a plain 200; sending its Last-Modified date back as If-Modified-Since
      // makes the server answer 304 for the unchanged file.
      long modified = fetch("/app.jar", 0).getLastModified();
      assertEquals(304, fetch("/app.jar", modified).getResponseCode());
      fetch("/missing.jnlp", 0);

      // Entries keep request order and carry the full URL, codebase included.
      assertEquals(Arrays.asList(new Entry(codebase + "/app.jar", 200), new Entry(codebase + "/app.jar", 304),
            new Entry(codebase + "/missing.jnlp", 404)), matcher.finalizeRequest());
   }

   @Test
   public void recordsConcurrentRequests() throws Exception
   {
      // One handler serves both proxies and answers only the calls the test needs. getHeaderNames
      // returns an Enumeration on the request and a Collection on the response, so the reply
      // follows the method's return type.
      InvocationHandler plain = (proxy, method, args) -> {
         switch(method.getName()) {
            case "getRequestURI": return "/app.jar";
            case "getRequestURL": return new StringBuffer("http://localhost/app.jar");
            case "getHeaderNames": return method.getReturnType() == Enumeration.class
                  ? Collections.emptyEnumeration() : Collections.emptyList();
            // getStatus returns int, and a proxy can't return null for a primitive, so it gets a
            // real value.
            case "getStatus": return 200;
            default: return null;
         }
      };
      ServletRequest request = (ServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, plain);
      HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, plain);
      CacheCountingFilter filter = new CacheCountingFilter();

      // Four threads each make 20000 calls with an empty chain, so the records race for the same
      // list.
      Thread[] threads = new Thread[4];
      for(int i = 0; i < threads.length; i++) {
         threads[i] = new Thread(() -> {
            try {
               for(int j = 0; j < 20000; j++)
                  filter.doFilter(request, response, (req, res) -> {});
            } catch(Exception e) {
               throw new RuntimeException(e);
            }
         });
         threads[i].start();
      }
      for(Thread thread: threads)
         thread.join();

      // Three records are expected per doFilter call; any record lost to a race leaves the size
      // short of 240000.
      assertEquals(3 * 4 * 20000, filter.httpTraffic.size());
   }

   @Test
   public void debugShowsEverythingSinceInitialize() throws Exception
   {
      fetch("/app.jar", 0);
      // The page lists what was recorded since initializeRequest: here the app.jar fetch with its
      // URL, empty request headers, status 200 and its three-byte length.
      String debug = read("/Debug");
      assertTrue(debug, debug.contains("[Request]\nUrl: " + codebase + "/app.jar\nHeaders: \n"));
      assertTrue(debug, debug.contains("[Response] 200\nContentLength: 3\nHeaders: \n"));
      assertTrue(debug, debug.contains("Content-Length - 3\n"));

      // Starting again clears the record: /Debug then shows only a newline, and the /Debug request
      // itself doesn't appear among the entries.
      matcher.initializeRequest();
      assertEquals("\n", read("/Debug"));
      assertTrue(matcher.finalizeRequest().isEmpty());
   }

   @Test
   public void matching() throws Exception
   {
      Entry jar = new Entry("a.jar", 200), jnlp = new Entry("b.jnlp", 304), png = new Entry("c.png", 200);

      // With nothing appended, any traffic fails the match; passing the .jar and .jnlp suffixes
      // leaves the png out of the comparison, so the match then passes.
      assertFalse(matcher.match(Arrays.asList(png)));
      assertTrue(matcher.getReason(), matcher.getReason().startsWith("Expect no http request/reponse at all"));
      assertTrue(matcher.match(Arrays.asList(png), new String[] {".jar", ".jnlp"}));

      matcher.appendEntry("a.jar", 200);
      matcher.appendEntry("b.jnlp", 304);
      // The loose match accepts png, jnlp, jar despite the extra png. jar, png fails because
      // b.jnlp is missing, and the reason names it.
      assertTrue(matcher.match(list(png, jnlp, jar)));
      assertTrue(matcher.match(list(png, jnlp, jar), new String[] {".jar", ".jnlp"}));
      assertFalse(matcher.match(list(jar, png)));
      assertTrue(matcher.getReason(), matcher.getReason().startsWith("Expect next entry: requestUrl: b.jnlp"));

      // matchStrictly rejects the same expected pair once an unexpected png sits between them.
      assertTrue(matcher.matchStrictly(list(jnlp, jar)));
      assertFalse(matcher.matchStrictly(list(jnlp, png, jar)));
      assertTrue(matcher.getReason(), matcher.getReason().startsWith("There are unexpected http traffic"));
   }

   /**
    * Returns a resizable ArrayList copy, unlike the fixed-size view that Arrays.asList gives.
    */
   static List<Entry> list(Entry... entries)
   {
      return new ArrayList<Entry>(Arrays.asList(entries));
   }
}
