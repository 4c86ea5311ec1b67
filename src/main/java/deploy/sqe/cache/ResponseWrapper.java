package deploy.sqe.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response that CacheCountingFilter hands down the chain, so that what the response got can
 * be read after the chain has written it.
 */
public class ResponseWrapper extends HttpServletResponseWrapper
{
   public ResponseWrapper(HttpServletResponse response)
   {
      super(response);
   }

   /**
    * @return each header name the response got, mapped to its value
    */
   public Map<String, String> getHeaders()
   {
      Map<String, String> headers = new LinkedHashMap<String, String>();

      for(String name : getHeaderNames()) {
         headers.put(name, getHeader(name));
      }

      return headers;
   }

   public int getStatusCode()
   {
      return getStatus();
   }

   /**
    * @return the length the response declared, -1 when none
    */
   public int getContentLength()
   {
      String length = getHeader("Content-Length");

      return length == null ? -1 : Integer.parseInt(length);
   }
}
