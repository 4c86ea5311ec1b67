import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import deploy.sqe.cache.CacheResultMatcher;

/**
 * Records two requests through CacheCountingFilter and matches them against what is expected.
 * Run it while mvn jetty:run serves the codebase:
 * java -cp target/classes examples/CacheCheck.java http://localhost:8080
 */
public class CacheCheck
{
   public static void main(String[] args) throws Exception
   {
      String codebase = args[0];
      CacheResultMatcher matcher = new CacheResultMatcher("CacheCheck", codebase);

      matcher.initializeRequest();
      fetch(codebase + "/index.html");
      fetch(codebase + "/missing.jar");
      List<CacheResultMatcher.Entry> entries = matcher.finalizeRequest();

      matcher.appendEntry(codebase + "/index.html", 200);
      matcher.appendEntry(codebase + "/missing.jar", 404);
      boolean matched = matcher.match(entries);
      System.out.println("match: " + matched);
      if(!matched) {
         System.out.println(matcher.getReason());
      }
   }

   private static void fetch(String url) throws IOException
   {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      System.out.println(url + " -> " + connection.getResponseCode());
   }
}
