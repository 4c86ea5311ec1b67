/*
 * Links the Request and Response captured for one pass through the filter; the Finalize output
 * reads its url and status code.
 */
package deploy.sqe.cache;

public class RequestResponsePair
{
   final Request request;
   final Response response;

   public RequestResponsePair(Request request, Response response)
   {
      this.request = request;
      this.response = response;
   }

   public String toString()
   {
      String ret = "Beging RequestResponsePair\n";

      ret += request.toString() + response.toString();
      
      ret += "End RequestResponsePair\n";

      return ret;
   }
}
