/*
 * Sends mservice requests to the server with Apache HttpClient and hands back the result. send
 * posts the request XML as a UTF-8 body to the configured server URL and parses the reply with
 * ResponseParser into a DOM element. sendMultipart posts attachments and form fields to the
 * entitlement path and returns the HTTP status together with the body text. Both make up to three
 * attempts, build a fresh client for each one and retry only on IOException, falling back to a
 * fixed timeout result instead of throwing.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;
import android.util.Pair;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;

/**********************************************************************************************************************/

public class HttpsConnection
{
   public static Element send(MserviceRequest request)
   {
      Element srz = null;
      HttpClient httpClient = null;
      // Error reply carrying the localized timeout text. It is parsed as the result when the
      // server sends an empty body or no entity, or when connecting keeps failing.
      String msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"1\"><error>"
								+ AppHelper.getContext().getString(R.string.msg_Timeout) + "</error></mserviceResponse>";
      // Counts failed attempts; any value of 3 or more ends the loop, and 27 is set once a reply
      // has been read.
      int exCount = 0;
      do
      { 
	      try
	      {
	      	// Set the connection timeout and socket timeout parameters
	      	BasicHttpParams httpParameters = new BasicHttpParams();
	      	// Set the timeout in milliseconds until a connection is established.
	      	// The defualt value is zero, that means the timeout is not used.
	      	int timeoutConnection = 30000;
	      	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	      	// Set the default socket timeout (SO_TIMEOUT)
          // in milliseconds which is the timeout for waiting for data.
	      	int timeoutSocket = 45000;
	      	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	     	   // A new client is made for each attempt; the finally block shuts its connection
	     	   // manager down whether the attempt worked or not.
	     	   httpClient = new DefaultHttpClient(httpParameters);
		      
		     	// Sends the platform's default http.agent string as the User-Agent.
		     	httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
		      
		      HttpPost httpPost = new HttpPost(AppHelper.getServerUrl());
		
		      httpPost.setEntity(new StringEntity(request.getRequestXml(), "UTF-8"));
		
		      HttpResponse response = httpClient.execute(httpPost);
		
		      HttpEntity responseEntity = response.getEntity();
		
		      if (responseEntity != null)
		      {
		         String responseData = EntityUtils.toString(responseEntity);
		
		         Log.i("HttpsConnection", "responseData: " + responseData);
		         
		         // An empty body is replaced by the timeout error, so callers still get an element
		         // rather than a parse failure.
		         if (responseData.length() == 0)
		         {
		        	 Log.i("HttpsConnection", "no response Data - change to default: " + responseData);
		        	 responseData = msg;
		         }
		         
		         srz = ResponseParser.parse(responseData);
		         exCount = 27;
		      }
		      else
		      {
		         srz = ResponseParser.parse(msg);
		         exCount = 27;
		      }
		   }
		   catch (IOException ex)
		   {
		   	Log.e("HttpsConnection", ex.toString());
		   	ex.printStackTrace();
		      // Trace: the first IOException leaves exCount at 1 and retries. The second sets the
		      // timeout element and retries once more. A third sets it again and ends the loop,
		      // while a success on the third attempt overwrites it.
		      if (++exCount >= 2)
		         srz = ResponseParser.parse(msg);
		   }
		   catch (Exception ex)
		   {
		   	// Any other exception logs its stack frames and returns the timeout element at once,
		   	// with no retry.
		   	for (int pos = 0; pos < ex.getStackTrace().length; pos++)
		   		{
		   			Log.e("#",ex.getStackTrace()[pos].toString());
		   		}
		   	Log.e("","Nay, did not work");
		      return ResponseParser.parse(msg); 
		   }
		   finally
		   {
		      if (httpClient != null)
		         httpClient.getConnectionManager().shutdown();
		   }
      }
      while (exCount < 3);

      // May still be null if ResponseParser could not parse the reply.
      return (srz);
   }
   
   /**********************************************************************************************************************/

   public static Pair<Integer, String> sendMultipart(MserviceRequest request)
   {
      Pair<Integer, String> srz = null;
      String msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"1\"><error>"
								+ AppHelper.getContext().getString(R.string.msg_Timeout) + "</error></mserviceResponse>";
      int exCount = 0;
      do
      { 
	      try
	      {
	      	// Set the connection timeout and socket timeout parameters
	      	BasicHttpParams httpParameters = new BasicHttpParams();
	      	// Set the timeout in milliseconds until a connection is established.
	      	// The defualt value is zero, that means the timeout is not used.
	      	int timeoutConnection = 30000;
	      	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	      	// Set the default socket timeout (SO_TIMEOUT)
          // in milliseconds which is the timeout for waiting for data.
	      	int timeoutSocket = 45000;
	      	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	     	   HttpClient httpClient = new DefaultHttpClient(httpParameters);
		      
		     	httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
		      
		      // Uses the same server URL with its "/dataportal" segment swapped for
		      // "/entitlement"; a URL without that segment is used unchanged.
		      HttpPost httpPost = new HttpPost(AppHelper.getServerUrl().replace("/dataportal", "/entitlement"));
		
		      // Attachments come from setAttachments; if none were set, the loop below throws and
		      // the generic catch returns (404, "Not found").
		      ArrayList<File> attachments = (ArrayList<File>)request.getAttachments();
		      MultipartEntity mpe = new MultipartEntity( HttpMultipartMode.BROWSER_COMPATIBLE );
		      
		      // add file(s) to upload
		      for (File a:attachments)
		      {
		      	// Each file becomes a part named after its own file name.
		      	mpe.addPart(a.getName(), new FileBody(a));
		      }
		      
		      // add parameters required by entitlement server
		      mpe.addPart("alias",new StringBody(request.getAlias()));
		      // getPin returns the prepared pin, which is hashed unless it already has 32
		      // characters.
		      mpe.addPart("scode",new StringBody(request.getPin()));
		      mpe.addPart("ticketType",new StringBody("YoungTicketPLUS"));
		      mpe.addPart("kvp",new StringBody(""+AppConfig2.kvpId));
		      
		      httpPost.setEntity(mpe);
		
		      HttpResponse response = httpClient.execute(httpPost);
		
		      HttpEntity responseEntity = response.getEntity();
		
		      if (responseEntity != null)
		      {
		         String responseData = EntityUtils.toString(responseEntity);
		
		         Log.i("HttpsConnection", "responseData: " + responseData);
		         
		         // The HTTP status is returned as it is; a 4xx or 5xx reply counts as a completed
		         // attempt and is not retried.
		         srz = new Pair<Integer, String>(response.getStatusLine().getStatusCode(),responseData);
		         exCount = 27;
		      }
		      else
		      {
		         srz = new Pair<Integer, String>(response.getStatusLine().getStatusCode(), "");
		         exCount = 27;
		      }
		      httpClient.getConnectionManager().shutdown();
		   }
		   catch (IOException ex)
		   {
		   	Log.e("HttpsConnection", ex.toString());
		   	ex.printStackTrace();
		      // After the second IOException the result becomes (300, "Timeout"), which a later
		      // successful attempt can still replace.
		      if (++exCount >= 2)
		         srz = new Pair<Integer, String>(300, "Timeout");
		   }
		   catch (Exception ex)
		   {
		   	for (int pos = 0; pos < ex.getStackTrace().length; pos++)
		   		{
		   			Log.e("#",ex.getStackTrace()[pos].toString());
		   		}
		   	Log.e("","Nay, did not work");
		      // Non-IO failures end at once with (404, "Not found").
		      return new Pair<Integer, String>(404, "Not found"); 
		   }
      }
      while (exCount < 3);

      return (srz);
   }
   
   public static boolean isProductionServer()
   {
   	// True only when the server URL begins with the fixed production address.
   	return AppHelper.getServerUrl().startsWith("https://www.ticketserver.example");
   }

}

/**********************************************************************************************************************/
