/*
 * Captures a servlet request's full URL and its headers as "name - value" strings at construction,
 * for the filter's traffic log and Finalize output.
 */
package deploy.sqe.cache;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class Request
{
   final String url;
   final List<String> headers;

   public Request(ServletRequest sr)
   {
      headers = new ArrayList<String>(); 

      HttpServletRequest hsr = (HttpServletRequest) sr;

      // getRequestURL gives scheme, host, port and path but not the query string, so requests that
      // differ only in their query get the same url.
      url = hsr.getRequestURL().toString();

      Enumeration<String> e = hsr.getHeaderNames();

      String header;

      while(e.hasMoreElements()) {
         header = e.nextElement();

         // getHeader returns only the first value when a header name repeats.
         String value = hsr.getHeader(header);

         headers.add(header + " - " + value);
      }
   }

   public String getUrl()
   {
      return url;
   }

   public List<String> getHeaders()
   {
      return headers;
   }

   public String toString()
   {
      String ret = "[Request]\n";

      ret += "Url: " + getUrl() + "\n";

      ret += "Headers: " + "\n";
      
      for(String s: headers) {
         ret += s + "\n";
      }

      return ret;
   }
}
