/*
 * Snapshots the status code, content length and headers from a ResponseWrapper after the filter
 * chain has run. Headers are kept as "name - value" strings for the Debug dump.
 */
package deploy.sqe.cache;

import java.util.ArrayList;
import java.util.List;

public class Response {
   private final List<String> headers;
   private final int statusCode;
   private final int contentLength;

   public Response(ResponseWrapper rw)
   {
      headers = new ArrayList<String>();

      for(Object header : rw.getHeaders().keySet()) {
         // Each stored value is shown through its toString, so it appears in whatever form the
         // wrapper keeps per header name.
         String value = rw.getHeaders().get(header).toString();

         headers.add(header + " - " + value);
      }

      statusCode = rw.getStatusCode();
      contentLength = rw.getContentLength();
   }

   public List<String> getHeaders()
   {
      return headers;
   }

   public int getStatusCode()
   {
      return statusCode;
   }

   public int getContentLength()
   {
      return contentLength;
   }

   public String toString()
   {
      String ret = "[Response] " + statusCode + "\n";

      ret += "ContentLength: " + contentLength + "\n";

      ret += "Headers: " + "\n";
      
      for(String s: headers) {
         ret += s + "\n";
      }

      return ret;
   }
}
