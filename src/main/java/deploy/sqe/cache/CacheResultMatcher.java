/*
 * Drives a test against CacheCountingFilter over HTTP and compares the traffic it recorded with a
 * list of expected entries. A test calls initializeRequest, which clears the expected list and
 * resets the filter, then appends expected url/status entries and triggers traffic. It then calls
 * finalizeRequest to fetch and parse the recorded "url status" lines. One of the match methods
 * compares the two lists and, on failure, leaves an explanation for getReason. Entries compare by
 * url and response code only, and their order is not checked.
 */
package deploy.sqe.cache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class CacheResultMatcher
{
   public final static String DEBUG_REQUEST = "Debug";
   public final static String INIT_REQUEST = "Initialize";
   public final static String FINALIZE_REQUEST = "Finalize";

   private String testName;

   private String codeBaseUrl;
   /**
    * Holds the message from the last failing match; a later success does not clear it, so read it
    * only after a false result.
    */
   private String reason = "";
   private List<Entry> expectedEntries = new ArrayList<Entry>();

   public CacheResultMatcher(String testName, String codeBaseUrl)
   {
      this.testName = testName;
      this.codeBaseUrl = codeBaseUrl;
   }

   /**
    * Each expected entry must find an equal real entry anywhere in the list, which is then
    * removed, so a duplicated expectation needs a duplicated real entry; leftover real entries are
    * allowed. The removals change the caller's list. Example: expected [a 200] and real [a 200, b
    * 304] give true.
    */
   public boolean match(List<Entry> realEntries)
   {
      if(expectedEntries.isEmpty()) {
         if(realEntries.isEmpty()) {
            return true;
         }
         else {
            reason = "Expect no http request/reponse at all. But got: " + Entry.dumpEntries(realEntries);
            return false;
         }
      }

      for(Entry e : expectedEntries) {
         if(realEntries.contains(e)) {
            realEntries.remove(e);
            continue;
         }
         else {
            reason =  "Expect next entry: " + e + "\nBut got: " + Entry.dumpEntries(realEntries);
            return false;
         }
      }

      return true;
   }

   /**
    * in a strict case, there will be no more entries left in realEntries
    */
   public boolean matchStrictly(List<Entry> realEntries)
   {
      if(expectedEntries.isEmpty()) {
         if(realEntries.isEmpty()) {
            return true;
         }
         else {
            reason = "Expect no http request/reponse at all. But got: " + Entry.dumpEntries(realEntries);
            return false;
         }
      }

      for(Entry e : expectedEntries) {
         if(realEntries.contains(e)) {
            realEntries.remove(e);
            continue;
         }
         else {
            reason =  "Expect next entry: " + e + "\nBut got: " + Entry.dumpEntries(realEntries);
            return false;
         }
      }

      // Strict part: with expected [a 200] and real [a 200, b 304], b is left over, so the result
      // is false and the reason lists b.
      if(realEntries.isEmpty()) {
         return true;
      }
      else {
         reason = "There are unexpected http traffic: " + Entry.dumpEntries(realEntries);
         return false;
      }
   }

   /**
    * Same check as match(List), on the real entries of the included resource types only.
    */
   public boolean match(List<Entry> realEntries, String[] includedResources)
   {
      // filter builds a new list, so unlike match(List) this overload leaves the caller's list
      // unchanged; the expected entries are not filtered.
      realEntries = Entry.filter(realEntries, includedResources);
      if(expectedEntries.isEmpty()) {
         if(realEntries.isEmpty()) {
            return true;
         }
         else {
            reason = "Expect no http request/reponse at all. But got: " + Entry.dumpEntries(realEntries);
            return false;
         }
      }


      for(Entry e : expectedEntries) {
         if(realEntries.contains(e)) {
            realEntries.remove(e);
            continue;
         }
         else {
            reason =  "Expect next entry: " + e + "\nBut got: " + Entry.dumpEntries(realEntries);
            return false;
         }
      }

      return true;
   }

   
   public String getReason()
   {
      return reason;
   }

   private void appendEntry(Entry entry)
   {
      expectedEntries.add(entry);
   }  

   public void appendEntry(String url, int responseCode, String version, boolean preload)
   {
      appendEntry(new Entry(url, responseCode, version, preload));
   }

   public void appendEntry(String url, int responseCode)
   {
      appendEntry(url, responseCode, null, false);
   }

   public void appendEntry(String url, int responseCode, String version)
   {
      appendEntry(url, responseCode, version, false);
   }

   public void clearEntry()
   {
      expectedEntries.clear();
   }

   public static class Entry
   {
      String url;
      int responseCode;
      /**
       * version and preload are stored but used by neither equals, toString nor any match method
       * here.
       */
      String version;
      boolean preload;

      public Entry(String url, int responseCode, String version, boolean preload)
      {
         this.url = url;
         this.responseCode = responseCode;
         this.version = version;
         this.preload = preload;
      }

      /**
       * Leaves version null and preload false; this is the form built from parsed Finalize lines.
       */
      public Entry(String url, int responseCode)
      {
         this.url = url;
         this.responseCode = responseCode;
      }

      public String toString()
      {
         return "requestUrl: " + url + "\nresponseCode: " + responseCode;
      }

      public boolean isTypeOfResources(String[] typesOfResource)
      {
         for(String ext: typesOfResource) {
            if(url.endsWith(ext))
               return true;
         }

         return false;
      }

      public static String dumpEntries(List<Entry> entries)
      {
         String ret = "Entries size: " + entries.size();
         int i = 0;

         for(Entry e: entries) {
            ret += "\nEntry[" + i + "]: " + e;
            i++;
         }

         return ret;
      }

      /**
       * List.contains and remove in the match methods rely on this; only url and responseCode are
       * compared.
       */
      public boolean equals(Object obj)
      {
         if(!(obj instanceof Entry))
            return false;

         Entry entry = (Entry) obj;

         return url.equals(entry.url) && (responseCode == entry.responseCode);
      }

      public static List<Entry> filter(List<Entry> entries, String[] includedResources)
      {
         List<Entry> newEntries = new ArrayList<Entry>();

         for(Entry e : entries) {
            if(e.isTypeOfResources(includedResources)) {
               newEntries.add(e);
            }
         }

         return newEntries;
      }
   } 


   private String getInitRequestUrl()
   {
      return codeBaseUrl + "/" + INIT_REQUEST;
   }

   private String getFinalizeRequestUrl()
   {
      return codeBaseUrl + "/" + FINALIZE_REQUEST;
   }

   /**
    * Must run before appendEntry calls, because it clears the expected entries first.
    */
   public void initializeRequest() 
         throws MalformedURLException, IOException
   {
      // when send this request, it means the http traffic will starts
      clearEntry();

      debug("[" + testName + "] sending initializeRequest: " + getInitRequestUrl());
      // Asking for header fields makes the connection perform the request, which resets the
      // filter's recorded traffic; the loop starts at index 1 and stops at the first missing
      // field.
      URLConnection urlConn = new URL(getInitRequestUrl()).openConnection();

      String header;
      for(int j=1; (header = urlConn.getHeaderField(j)) != null; j++)
         debug(urlConn.getHeaderFieldKey(j) + ": " + header);
   }


   public List<Entry> finalizeRequest() 
         throws Exception
   {
      debug("[" + testName + "] sending finalize Request: " + getFinalizeRequestUrl());
      URLConnection urlConn = new URL(getFinalizeRequestUrl()).openConnection();

      String header;

      for(int j=1; (header = urlConn.getHeaderField(j)) != null; j++) 
         debug(urlConn.getHeaderFieldKey(j) + ": " + header);

      // Print the response body
      InputStream raw = urlConn.getInputStream();
      InputStream buffer = new BufferedInputStream( raw );
      Reader r = new InputStreamReader(buffer);
      int c;

      // The body is read one char at a time with the platform default charset and concatenated
      // into one string.
      String response = "";
      while ((c = r.read()) != -1) {
         response += (char) c;
      }
      r.close();

      debug("[" + testName + "] get finalize Response: \n" + response);

      return getRequestResponsePairs(response);
   }

   private List<Entry> getRequestResponsePairs(String s)
   {
      List<Entry> pairs = new ArrayList<Entry>();
      String[] lines = s.split("\n");

      for(String line: lines) {
         debug("getRequestResponsePairs - line: " + line);
         String[] tokens = line.split(" ");
         
         if(tokens.length != 2)
            continue;

         pairs.add(new Entry(tokens[0], Integer.parseInt(tokens[1])));
      }

      return pairs;
   }

   private void debug(String s)
   {
      System.out.println("[debug]: " + s);
   }

   public void debugRequest()
            throws MalformedURLException, IOException
   {
      debug("[" + testName + "] sending debug Request: " + getDebugRequestUrl());
      // Only logs the filter's dump of every recorded item; nothing is parsed or returned.
      URLConnection urlConn = new URL(getDebugRequestUrl()).openConnection();

      String header;

      for(int j=1; (header = urlConn.getHeaderField(j)) != null; j++)
         debug(urlConn.getHeaderFieldKey(j) + ": " + header);

      // Print the response body
      InputStream raw = urlConn.getInputStream();
      InputStream buffer = new BufferedInputStream( raw );
      Reader r = new InputStreamReader(buffer);
      int c;

      String response = "";
      while ((c = r.read()) != -1) {
         response += (char) c;
      }
      r.close();

      debug("[" + testName + "] get debug Response: \n" + response);
   }

   private String getDebugRequestUrl()
   {
      return codeBaseUrl + "/" + DEBUG_REQUEST;
   }
}
