/*
 * Records every HTTP request that passes through the filter in one shared, time-ordered list, and
 * answers three control URIs instead of forwarding them. For an ordinary request it stores a
 * Request and lets the chain run against a ResponseWrapper. It then stores the captured Response
 * and a RequestResponsePair linking the two, so each request adds three items. Initialize clears
 * the list, Finalize writes one "url status" line per pair, and Debug writes the toString of every
 * item. All reads and writes of the list go through synchronized methods.
 */
package deploy.sqe.cache;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web filter that records the http traffic in time sequence.
 *
 * items in Http traffic are Request, Response or RequestResponsePair;
 * RequestResponsePair captures one request/response
 *
 * 3 special requests are defined for control.
 * 1. when receive "*!/Initialize", it reset the state
 * 2. when receive "*!/Finalize", it prints each url with its status code
 * 3. when receive "*!/Debug", it prints all stuff
 */
public class CacheCountingFilter implements Filter
{
   /**
    * Raw list holding Request, Response and RequestResponsePair objects in arrival order; only the
    * pairs feed the Finalize output.
    */
   List httpTraffic = new ArrayList();

   @Override
   public void init(FilterConfig aFilterConfig) throws ServletException {
   }

   @Override
   public void destroy() {
   }
   
   @Override
   public void doFilter(ServletRequest aRequest, ServletResponse aResponse, FilterChain chain) throws IOException,
         ServletException
   {
      // Control requests return without calling chain.doFilter, so they never reach the target
      // resource and are not recorded themselves.
      if(isInitializeRequest(aRequest)) {
         reset();
         return;
      }
      if(isEndingRequeset(aRequest)) {
         printRequests(aResponse, generateFinalizeResponse());
         return;
      }
      if(isDebugRequeset(aRequest)) {
         printRequests(aResponse, generateDebugResponse());
         return;
      }
          
      // Each add below takes the lock separately, so items from concurrent requests can interleave
      // in the list; the pair still links its own request and response.
      Request request = addRequest(aRequest);

      // Downstream code writes to this wrapper, and Response later reads status code, headers and
      // content length back from it.
      ResponseWrapper rw = new ResponseWrapper((HttpServletResponse)aResponse);

      chain.doFilter(aRequest, rw); 

      Response response = addResponse(rw);

      addPair(request, response);
   }

   private void printRequests(ServletResponse aResponse, String reponseContent) throws IOException
   {
      PrintWriter out = aResponse.getWriter();
      out.println(reponseContent);
   }

   private synchronized String generateFinalizeResponse()
   {
      String ret = "";

      for(Object o: httpTraffic) {
         if(o instanceof RequestResponsePair) {
            RequestResponsePair pair = (RequestResponsePair) o;

            ret += pair.request.getUrl() + " " + pair.response.getStatusCode() + "\n";
         }
      }

      return ret;
   }

   private synchronized String generateDebugResponse()
   {
      String ret = "";

      for(Object o: httpTraffic) {
         ret += o.toString();
      }

      return ret;
   }

   private synchronized void reset()
   {
      System.out.println("CacheCountingFilter --- reset requests ----");
      httpTraffic.clear();
   }

   private boolean isInitializeRequest(ServletRequest request)
   {
      HttpServletRequest r = (HttpServletRequest) request;

      // Suffix match: any URI ending in this word triggers a reset, not only the control path.
      if(r.getRequestURI().endsWith("Initialize")) {
         return true;
      }

      return false;
   }


   private boolean isEndingRequeset(ServletRequest request)
   {
      HttpServletRequest r = (HttpServletRequest) request;

      if(r.getRequestURI().endsWith("Finalize")) {
         return true;
      }

      return false;
   }


   private boolean isDebugRequeset(ServletRequest request)
   {
      HttpServletRequest r = (HttpServletRequest) request;

      if(r.getRequestURI().endsWith("Debug")) {
         return true;
      }

      return false;
   }

   private synchronized Request addRequest(ServletRequest sr)
   {
      Request r = new Request(sr);

      httpTraffic.add(r);
      
      return r;
   }

   private synchronized Response addResponse(ResponseWrapper rw)
   {
      Response r = new Response(rw);
      httpTraffic.add(r);
      return r;
   }
     
   private synchronized void addPair(Request request, Response response)
   {
      httpTraffic.add(new RequestResponsePair(request, response));
   }
}
