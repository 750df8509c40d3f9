/*
 * Talks to a push-notification server over HTTP for one device: it registers the device token,
 * checks the device id the server holds for that token, switches notifications on or off, and
 * subscribes or unsubscribes lines and stops. One shared instance holds the server base URL, the
 * token to register (regId) and a cached profile, which is loaded from and saved to an app
 * preference through ProfileManager. Each request method builds its URL and JSON body on the
 * calling thread. It then runs a blocking Apache HttpClient call inside an AsyncTask and reports
 * the outcome to an optional listener from that worker thread. Most requests append the stored
 * device id to the path, so they depend on an earlier successful registration;
 * getDeviceIdFromDeviceToken and checkProfile start registration when the server or the stored
 * profile has no usable id.
 */
package com.ixvatro.efa.profile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDVPushNotificationManager
{
    /**
     * Preference key for the serialized profile: getProfile reads it,
     * updateMDVPushNotificationProfile and the generic-messages setter write it, and
     * deleteMDVPushNotificationProfile removes it.
     */
    public static String PROFILE_PUSH_USER = "PROFILE_PUSH_USER";
    /**
     * Written when the device-id check finds that the stored id already matches the server's
     * answer.
     */
    public static String WRONG_PROFILE_ID = "WRONG_PROFILE_ID";
    /**
     * This key and the next one are only removed in this class, each time just before the
     * device-id check starts a new registration.
     */
    public static String WRONG_PROFILE_ID_ACTIVATION = "WRONG_PROFILE_ID_ACTIVATION";
    public static String WRONG_PROFILE_ID_LINES = "WRONG_PROFILE_ID_LINES";
    /**
     * Holds a pending action text, compared without case: a successful registration clears it only
     * when it reads "enable", and a successful delete clears it only when it reads "disable".
     */
    public static String REGISTRATION_WAITING_ACTION = "PushNotification.RegistrationWaitingAction";
    /**
     * Paths relative to baseUrl; the ones ending in a slash get profile.deviceId appended. The
     * same constant is handed back to the listener as its url argument, which is how a shared
     * listener tells requests apart.
     */
    public static String URL_REGISTRATION = "Push/Device/Register";
    public static String URL_DELETE_PROFILE = "Push/Device/Delete/";
    public static String URL_UPDATE_STATUS = "Push/Device/Update/";
    public static String URL_DEVICE_ID_CHECK = "Push/Device/Id";
    public static String URL_SUBSCRIBE_SERVICES = "Push/MessageBus/Subscribe/Service/";
    public static String URL_SUBSCRIBE_STOPS = "Push/MessageBus/Subscribe/Stop/";
    public static String URL_UNSUBSCRIBE_SERVICES = "Push/MessageBus/Unsubscribe/Service/";
    public static String URL_UNSUBSCRIBE_STOPS = "Push/MessageBus/Unsubscribe/Stop/";
    
    public static boolean DEBUG_MODE = false;
    private final String TAG = "MDVPushNotificationManager";
    /**
     * The one shared instance, created lazily by the first getInstance overload that runs and
     * replaced outright by resetInstance.
     */
    private static MDVPushNotificationManager instance = null;
    private Activity activity;
    private Context context;
    /**
     * Cached profile shared by all requests. getDeviceIdFromDeviceToken,
     * registerForPushNotification and checkProfile reload it on every call, the other methods only
     * while it is null, and the background tasks write into it after a registration or delete
     * succeeds.
     */
    private MDVPushNotificationProfile profile;
    
    /**
     * Token that registerForPushNotification sends; the device-id check copies the stored token
     * here before it registers again, and a successful registration saves it into the profile.
     */
    public String regId = "";
    /**
     * Computed once in the constructor, so a change of the active configuration key only reaches
     * requests after resetInstance builds a new instance.
     */
    private String baseUrl;
    private MDVPushNotificationResponseListener listener;
    
    public static final String HEADER_ACCEPT = "application/json";
    
    /**
     * Takes the push base URL of the configuration for the currently active key and appends a
     * slash. With a base of B, registration posts to B/Push/Device/Register and a subscribe for
     * device 17 posts to B/Push/MessageBus/Subscribe/Service/17.
     */
    private MDVPushNotificationManager(Activity activity, Context context)
    {
        this.activity = activity;
        this.context = context;
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).MDVPushNotification_BaseUrl + "/";
    }
    
    /**
     * Creates the instance with a null activity and context when none exists yet; the context is
     * what registerForPushNotification later passes to storeRegistrationId.
     */
    public static MDVPushNotificationManager getInstance()
    {
        // Like the other overloads, this one stores what it creates.
        return instance != null ? instance : (instance = new MDVPushNotificationManager(null, null));
    }
    
    /**
     * Whichever overload first creates the instance fixes its activity and context; the arguments
     * of later calls are ignored until resetInstance replaces the instance.
     */
    public static MDVPushNotificationManager getInstance(Activity activity, Context context)
    {
        if (instance == null)
        {
            instance = new MDVPushNotificationManager(activity, context);
        }
        return instance;
    }
    
    public static MDVPushNotificationManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new MDVPushNotificationManager(null, context);
        }
        return instance;
    }
    
    /**
     * Asks the server which device id belongs to the stored token and starts a new registration
     * when the answer differs from the stored id or is not positive. When the stored token is null
     * or empty nothing is sent and the listener is never called.
     */
    public void getDeviceIdFromDeviceToken(final MDVPushNotificationResponseListener pushListener)
    {
        Log.i(TAG, "Checking Device ID");
        // Reloads from preferences so the comparison below uses the last saved device id, not a
        // possibly older cached one.
        profile = getProfile();
        if (profile.deviceToken != null && !"".equalsIgnoreCase(profile.deviceToken))
        {
            final String url = baseUrl + URL_DEVICE_ID_CHECK;
            
            // Body has the form {"OsType": ..., "Token": ...} built from the freshly loaded
            // profile; a JSONException is only printed, and the request still goes out with
            // whatever fields were already put.
            final JSONObject obj = new JSONObject();
            try
            {
                obj.put("OsType", profile.osType);
                obj.put("Token", profile.deviceToken);
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
            
            /* Use an AsyncTask to make http call */
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    /* Make a POST call */
                    HttpParams httpParameters = new BasicHttpParams();
                    // Timeouts in milliseconds: 8 s to connect and 9 s waiting for data, longer
                    // than the 4 s and 5 s used for registration and delete.
                    int timeoutConnection = 8000;
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    int timeoutSocket = 9000;
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                    
                    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpPost httpPost = new HttpPost(url);
                    HttpResponse httpResponse = null;
                    String body = "";
                    try
                    {
                        /* Encoding the body */
                        StringEntity se = new StringEntity(obj.toString());
                        httpPost.setEntity(se);
                        httpPost.addHeader("Accept", HEADER_ACCEPT);
                        // Every request here sends JSON content type and accept headers;
                        // StringEntity built from a plain string encodes with the library's
                        // default charset.
                        httpPost.addHeader("Content-Type", "application/json");
                        httpPost.setParams(httpParameters);
                        
                        Log.i(TAG, "JSON Body" + obj.toString());
                        
                        // Blocks this worker thread until the server answers or a timeout raises
                        // one of the exceptions caught below.
                        httpResponse = httpClient.execute(httpPost);
                        int statusCode = httpResponse.getStatusLine().getStatusCode();
                        // Only status 200 counts as success; any other code, other 2xx codes
                        // included, is logged and leaves body empty.
                        if (statusCode == 200)
                        {
                            /* Handling result */
                            final HttpEntity entity = httpResponse.getEntity();
                            
                            body = EntityUtils.toString(entity);
                            // The body is read as a bare integer: "17" parses to 17 and goes on to
                            // the comparison, while non-numeric text throws NumberFormatException
                            // and its message becomes the listener's data.
                            int deviceIdInt = Integer.parseInt(body); // this
                                                                      // will
                                                                      // check
                                                                      // for a
                                                                      // valid
                                                                      // response
                            if (deviceIdInt > 0)
                            {
                                // From here on the id is positive, so the question is only whether
                                // it equals the stored one.
                                Log.i(TAG, "Device ID from check: " + body + " current device ID:" + profile.deviceId);
                                // Compares the raw body with the stored id as text. A stored "17"
                                // and a body of "17" match, but a stored null never equals the
                                // body, so a profile without an id always registers again here.
                                if (!body.equalsIgnoreCase(profile.deviceId) && profile.deviceToken != null
                                        && !"".equals(profile.deviceToken))
                                {
                                    // The stored token becomes regId because
                                    // registerForPushNotification sends the field, not the
                                    // profile's token; the two wrong-id preferences are cleared
                                    // before the new registration starts.
                                    regId = profile.deviceToken;
                                    ProfileManager.getInstance().removeAppPreference(
                                            MDVPushNotificationManager.WRONG_PROFILE_ID_ACTIVATION);
                                    ProfileManager.getInstance().removeAppPreference(
                                            MDVPushNotificationManager.WRONG_PROFILE_ID_LINES);
                                    // Starts a second AsyncTask from this worker thread, so the
                                    // same listener gets two callbacks: one with URL_REGISTRATION
                                    // and one with URL_DEVICE_ID_CHECK from this task, in no fixed
                                    // order.
                                    registerForPushNotification(pushListener, true);
                                }
                                else
                                {
                                    Log.i(TAG, "Checking Device ID:   deviceId is the current one, no need to fix");
                                    // Ids match, so nothing is sent and the match is recorded
                                    // under WRONG_PROFILE_ID.
                                    ProfileManager.getInstance().setAppPreference(
                                            MDVPushNotificationManager.WRONG_PROFILE_ID, "fixed");
                                }
                            }
                            else
                            {
                                // Device ID is not positive, the token is not
                                // registered on the server
                                if (profile.deviceToken != null && !"".equals((profile.deviceToken)))
                                {
                                    // A body of 0 or a negative number takes this path and
                                    // registers the stored token anew, with the same preference
                                    // clearing as above.
                                    regId = profile.deviceToken;
                                    ProfileManager.getInstance().removeAppPreference(
                                            MDVPushNotificationManager.WRONG_PROFILE_ID_ACTIVATION);
                                    ProfileManager.getInstance().removeAppPreference(
                                            MDVPushNotificationManager.WRONG_PROFILE_ID_LINES);
                                    registerForPushNotification(pushListener, true);
                                }
                            }
                        }
                        else
                        {
                            // A non-200 answer is only logged; body stays empty and the listener
                            // still receives the response object.
                            Log.i(TAG, "Checking Device ID: " + statusCode);
                        }
                    }
                    catch (NumberFormatException e1)
                    {
                        e1.printStackTrace();
                        // On each caught exception the message becomes the data. httpResponse
                        // stays null when execute itself failed, but keeps the 200 response when
                        // only the integer parse failed.
                        body = e1.getLocalizedMessage();
                    }
                    catch (ConnectTimeoutException e1)
                    {
                        e1.printStackTrace();
                        body = e1.getLocalizedMessage();
                    }
                    catch (UnsupportedEncodingException e1)
                    {
                        e1.printStackTrace();
                        body = e1.getLocalizedMessage();
                    }
                    catch (ClientProtocolException e)
                    {
                        e.printStackTrace();
                        body = e.getLocalizedMessage();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        body = e.getLocalizedMessage();
                    }
                    
                    // Runs on the AsyncTask worker thread, not the UI thread, and runs whether the
                    // request succeeded or not, so the listener checks the response itself.
                    if (pushListener != null)
                    {
                        pushListener.onResponse(URL_DEVICE_ID_CHECK, httpResponse, body);
                    }
                    // Each request builds its own client, and shutting down its connection manager
                    // releases that client's connections once the listener has returned.
                    httpClient.getConnectionManager().shutdown();
                    return null;
                }
            };
            task.execute((Void[]) null);
        }
    }
    
    /**
     * Sends a GET to the delete path for the stored device id and, on 200, wipes the local
     * profile. A null deviceId still builds a URL, because string concatenation turns null into
     * the word null in the path.
     */
    public void deleteProfile(final MDVPushNotificationResponseListener pushListener)
    {
        Log.i(TAG, "Deleting profile");
        // Loaded only while the cache is empty, so this uses the cached deviceId even if the saved
        // preference has changed since.
        if (profile == null)
            profile = getProfile();
        
        final String url = baseUrl + URL_DELETE_PROFILE + profile.deviceId;
        /* Use an AsyncTask to make http call */
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                /* Make a GET call */
                HttpParams httpParameters = new BasicHttpParams();
                int timeoutConnection = 4000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 5000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                
                // The timeouts set above reach this request through setParams on the GET, not
                // through the client constructor as in the POST requests.
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                HttpResponse httpResponse = null;
                
                httpGet.addHeader("Content-Type", "application/json");
                httpGet.setParams(httpParameters);
                
                try
                {
                    httpResponse = httpClient.execute(httpGet);
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    if (statusCode == 200)
                    {
                        // Clears the token and id in the cached profile and removes the saved
                        // preference, so the next getProfile finds no preference and starts from a
                        // default profile.
                        MDVPushNotificationManager.this.deleteMDVPushNotificationProfile();
                        if (ProfileManager.getInstance().hasAppPreference(
                                MDVPushNotificationManager.REGISTRATION_WAITING_ACTION))
                        {
                            // A pending "disable" action is complete once the delete has
                            // succeeded, so only that value is removed; a pending "enable" stays
                            // for a later registration.
                            if ("disable".equalsIgnoreCase(ProfileManager.getInstance().getAppPreference(
                                    MDVPushNotificationManager.REGISTRATION_WAITING_ACTION)))
                            {
                                ProfileManager.getInstance().removeAppPreference(
                                        MDVPushNotificationManager.REGISTRATION_WAITING_ACTION);
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    // Only IOException is caught here; when execute fails the listener still runs,
                    // with a null response.
                    e.printStackTrace();
                }
                
                if (pushListener != null)
                {
                    // Data is always empty for a delete, so callers judge the outcome from the
                    // response status.
                    pushListener.onResponse(URL_DELETE_PROFILE, httpResponse, "");
                }
                httpClient.getConnectionManager().shutdown();
                return null;
            }
        };
        task.execute((Void[]) null);
    }
    
    /**
     * Posts the OS type, an empty OS version and regId as the token; a positive integer reply is
     * saved as the device id together with regId.
     */
    public void registerForPushNotification(final MDVPushNotificationResponseListener pushListener,
            final boolean updateLinesAndStatus)
    {
        Log.i(TAG, "Registering for MDVPushNotification");
        // Replaces any cached profile with a fresh load, so the object updated after success is
        // this reloaded one.
        profile = getProfile();
        final String url = baseUrl + URL_REGISTRATION;
        
        final JSONObject obj = new JSONObject();
        try
        {
            obj.put("OsType", profile.osType);
            obj.put("OsVersion", "");
            // regId is read while the body is built, so later changes to the field do not alter
            // this request; the save on success reads the field again on the worker thread.
            obj.put("Token", regId);
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        
        /* Use an AsyncTask to make http call */
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                /* Make a Post call */
                HttpParams httpParameters = new BasicHttpParams();
                // Shorter timeouts than the device-id check: 4 s to connect and 5 s for data.
                int timeoutConnection = 4000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 5000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(url);
                HttpResponse httpResponse = null;
                String body = "";
                try
                {
                    /* Encoding the body */
                    StringEntity se = new StringEntity(obj.toString());
                    httpPost.setEntity(se);
                    httpPost.addHeader("Accept", HEADER_ACCEPT);
                    httpPost.addHeader("Content-Type", "application/json");
                    httpPost.setParams(httpParameters);
                    
                    Log.i(TAG, "JSON Body" + obj.toString());
                    
                    httpResponse = httpClient.execute(httpPost);
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    if (statusCode == 200)
                    {
                        /* Handling result */
                        final HttpEntity entity = httpResponse.getEntity();
                        
                        body = EntityUtils.toString(entity);
                        // A reply of "25" stores device id "25". A reply of 0 or a negative number
                        // stores nothing and leaves any waiting action in place, and non-numeric
                        // text goes to the NumberFormatException handler.
                        int deviceIdInt = Integer.parseInt(body); // this will
                                                                  // check for a
                                                                  // valid
                                                                  // response
                        if (deviceIdInt > 0)
                        {
                            // Saving in PROFILE_PUSH_USER
                            updateMDVPushNotificationProfile(regId, body);
                            // Runs after the profile preference has been written, passing the
                            // context fixed when the instance was created.
                            GoogleCloudMessagingManager.getInstance().storeRegistrationId(context, regId);
                            
                            if (ProfileManager.getInstance().hasAppPreference(
                                    MDVPushNotificationManager.REGISTRATION_WAITING_ACTION))
                            {
                                // Mirror of the delete case: a pending "enable" is done after a
                                // successful registration, so only that value is cleared.
                                if ("enable".equalsIgnoreCase(ProfileManager.getInstance().getAppPreference(
                                        MDVPushNotificationManager.REGISTRATION_WAITING_ACTION)))
                                {
                                    ProfileManager.getInstance().removeAppPreference(
                                            MDVPushNotificationManager.REGISTRATION_WAITING_ACTION);
                                }
                            }
                            Log.i(TAG, "Device ID: " + body);
                        }
                    }
                    else
                    {
                        Log.i(TAG, "Register request statuscode: " + statusCode);
                    }
                }
                catch (NumberFormatException e1)
                {
                    e1.printStackTrace();
                    body = e1.getLocalizedMessage();
                }
                catch (ConnectTimeoutException e1)
                {
                    e1.printStackTrace();
                    body = e1.getLocalizedMessage();
                }
                catch (UnsupportedEncodingException e1)
                {
                    e1.printStackTrace();
                    body = e1.getLocalizedMessage();
                }
                catch (ClientProtocolException e)
                {
                    e.printStackTrace();
                    body = e.getLocalizedMessage();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    body = e.getLocalizedMessage();
                }
                
                // On success the data is the new device id as text; on failure it is an exception
                // message or empty.
                if (pushListener != null)
                {
                    pushListener.onResponse(URL_REGISTRATION, httpResponse, body);
                }
                httpClient.getConnectionManager().shutdown();
                return null;
            }
        };
        task.execute((Void[]) null);
    }
    
    /**
     * Posts {"Active": true} or {"Active": false} to the update path for the cached device id. If
     * an exception is caught, data stays empty here instead of carrying the message as it does for
     * the check and registration.
     */
    public void updatePushNotificationStatus(final boolean enable, final MDVPushNotificationResponseListener pushListener)
    {
        Log.i(TAG, "Updating notification status ");
        if (profile == null)
            profile = getProfile();
        
        final String url = baseUrl + URL_UPDATE_STATUS + profile.deviceId;
        
        final JSONObject obj = new JSONObject();
        try
        {
            // The flag is stored as a JSON boolean, not as a string.
            obj.put("Active", enable);
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        
        /* Use an AsyncTask to make http call */
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                /* Make a Post call */
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                HttpResponse httpResponse = null;
                String body = "";
                try
                {
                    /* Encoding the body */
                    StringEntity se = new StringEntity(obj.toString());
                    httpPost.setEntity(se);
                    httpPost.addHeader("Accept", HEADER_ACCEPT);
                    httpPost.addHeader("Content-Type", "application/json");
                    
                    Log.i(TAG, "JSON Body" + obj.toString());
                    
                    httpResponse = httpClient.execute(httpPost);
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    if (statusCode == 200)
                    {
                        /* Handling result */
                        
                        body = EntityUtils.toString(httpResponse.getEntity());
                        Boolean resp = Boolean.valueOf(body);
                        
                    }
                    else
                    {
                        Log.i(TAG, "Update request statuscode: " + statusCode);
                    }
                }
                catch (UnsupportedEncodingException e1)
                {
                    e1.printStackTrace();
                }
                catch (ClientProtocolException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                
                if (pushListener != null)
                {
                    pushListener.onResponse(URL_UPDATE_STATUS, httpResponse, body);
                }
                httpClient.getConnectionManager().shutdown();
                return null;
            }
        };
        task.execute((Void[]) null);
    }
    
    /**
     * Sends the cached profile's GenericMessages flag to the same update path as the active
     * status. The listener gets URL_UPDATE_STATUS for both requests, so it cannot tell them apart
     * by url.
     */
    public void updateProfile(final MDVPushNotificationResponseListener pushListener)
    {
        Log.i(TAG, "Updating notification profile");
        if (profile == null)
            profile = getProfile();
        
        final String url = baseUrl + URL_UPDATE_STATUS + profile.deviceId;
        
        final JSONObject obj = new JSONObject();
        try
        {
            // The value comes from the cached profile, which
            // updateMDVPushNotificationProfileGenericMessagesEnabled sets and saves before this is
            // called.
            obj.put("GenericMessages", profile.genericMessages);
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        
        /* Use an AsyncTask to make http call */
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                /* Make a Post call */
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                HttpResponse httpResponse = null;
                String body = "";
                try
                {
                    /* Encoding the body */
                    StringEntity se = new StringEntity(obj.toString());
                    httpPost.setEntity(se);
                    httpPost.addHeader("Accept", HEADER_ACCEPT);
                    httpPost.addHeader("Content-Type", "application/json");
                    
                    Log.i(TAG, "JSON Body" + obj.toString());
                    
                    httpResponse = httpClient.execute(httpPost);
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    if (statusCode == 200)
                    {
                        /* Handling result */
                        
                        body = EntityUtils.toString(httpResponse.getEntity());
                        Boolean resp = Boolean.valueOf(body);
                        
                    }
                    else
                    {
                        Log.i(TAG, "Update request statuscode: " + statusCode);
                    }
                }
                catch (UnsupportedEncodingException e1)
                {
                    e1.printStackTrace();
                }
                catch (ClientProtocolException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                
                if (pushListener != null)
                {
                    pushListener.onResponse(URL_UPDATE_STATUS, httpResponse, body);
                }
                httpClient.getConnectionManager().shutdown();
                return null;
            }
        };
        task.execute((Void[]) null);
    }
    
    /**
     * Every request in this class reports through this one callback on the worker thread, so
     * implementations branch on the url constant and move any UI work to the main thread
     * themselves.
     */
    public interface MDVPushNotificationResponseListener
    {
        /**
         * Called when a request to the push server has finished.
         * 
         * @param url
         *            the request path constant of the request
         * @param response
         *            http response from server, null on failure
         * @param data
         *            response body or error message
         */
        public void onResponse(String url, HttpResponse response, String data);
    }
    
    /**
     * Wraps one line in a list so single and bulk subscriptions share one request path and one
     * listener url.
     */
    public void subscribeToALine(final Line line, final MDVPushNotificationResponseListener pushListener)
    {
        ArrayList<Line> lines = new ArrayList<Line>();
        lines.add(line);
        subscribeToLines(lines, pushListener);
    }
    
    /**
     * Posts one service id per line as a JSON array of strings to the service-subscribe path; an
     * empty list still sends a request with the body [].
     */
    public void subscribeToLines(final ArrayList<Line> lines, final MDVPushNotificationResponseListener pushListener)
    {
        Log.i(TAG, "subscribing to Lines ");
        if (profile == null)
            profile = getProfile();
        
        // The device id closes the path, so a device with no saved id sends its request to a path
        // ending in null.
        String url = baseUrl + URL_SUBSCRIBE_SERVICES + profile.deviceId;
        Line ln;
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        String serviceId;
        ArrayList<String> serviceIdList = new ArrayList<String>();
        
        for (int i = 0; i < lines.size(); i++)
        {
            ln = lines.get(i);
            sb.append("\"");
            // Net, then a colon, then branch and id joined with no separator: net "abc", branch
            // "1" and id "23" give "abc:123".
            serviceId = ln.getNet() + ":" + ln.getBranch() + ln.getId();
            serviceIdList.add(serviceId);
            sb.append(serviceId);
            sb.append("\"");
            if (i != lines.size() - 1)
                sb.append(",");
        }
        sb.append("]");
        final String url1 = url;
        
        // JSONArray quotes and escapes each id when it is turned into text, so the body stays
        // valid JSON whatever characters the ids contain.
        final JSONArray jsonArray = new JSONArray(serviceIdList);
        
        /* Use an AsyncTask to make http call */
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                /* Make a Post call */
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url1);
                HttpResponse httpResponse = null;
                String body = "";
                try
                {
                    /* Encoding the body as a text in a string entitiy */
                    StringEntity se = new StringEntity(jsonArray.toString());
                    httpPost.setEntity(se);
                    httpPost.addHeader("Accept", HEADER_ACCEPT);
                    httpPost.addHeader("Content-Type", "application/json");
                    
                    Log.i(TAG, "JSON Body" + jsonArray.toString());
                    
                    /* Executing Http-Call as a blocking task */
                    httpResponse = httpClient.execute(httpPost);
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    if (statusCode == 200)
                    {
                        /* Handling result */
                        
                        body = EntityUtils.toString(httpResponse.getEntity());
                        Log.i(TAG, "subscribe response: " + body);
                        // The local record of subscribed lines is updated only after a 200 and
                        // only when an FCM sender id is configured. The lines list is read here on
                        // the worker thread, so changes the caller makes to it after the call can
                        // reach that record.
                        if (AppConfig.getInstance().FCM_SenderId != null)
                        {
                            // Saving it in the preference manager
                            ProfileManager.getInstance().updateCompanionNotificationLines(lines, true);
                        }
                    }
                    else
                    {
                        Log.i(TAG, "subscribe request statuscode: " + statusCode);
                    }
                }
                catch (UnsupportedEncodingException e1)
                {
                    e1.printStackTrace();
                }
                catch (ClientProtocolException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                
                if (pushListener != null)
                {
                    // Data is the raw response text on 200 and empty otherwise.
                    pushListener.onResponse(URL_SUBSCRIBE_SERVICES, httpResponse, body);
                }
                httpClient.getConnectionManager().shutdown();
                return null;
            }
        };
        task.execute((Void[]) null);
    }
    
    /**
     * Wraps one stop in a list and reuses the bulk stop request.
     */
    public void subscribeToAStop(final Odv stop, final MDVPushNotificationResponseListener pushListener)
    {
        ArrayList<Odv> stops = new ArrayList<Odv>();
        stops.add(stop);
        subscribeToStops(stops, pushListener);
    }
    
    /**
     * Posts the ids returned by getID for each stop as a JSON array to the stop-subscribe path.
     * Unlike lines, nothing is recorded locally after success, so the server is the only place
     * these subscriptions are kept.
     */
    public void subscribeToStops(final ArrayList<Odv> stops, final MDVPushNotificationResponseListener pushListener)
    {
        Log.i(TAG, "subscribing to Stops ");
        if (profile == null)
            profile = getProfile();
        
        // Same URL pattern as lines: base, stop-subscribe path, then the cached device id.
        String url = baseUrl + URL_SUBSCRIBE_STOPS + profile.deviceId;
        Odv st;
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        String stopId;
        ArrayList<String> stopIdList = new ArrayList<String>();
        for (int i = 0; i < stops.size(); i++)
        {
            st = stops.get(i);
            sb.append("\"");
            stopId = st.getID();
            stopIdList.add(stopId);
            sb.append(stopId);
            sb.append("\"");
            if (i != stops.size() - 1)
                sb.append(",");
        }
        sb.append("]");
        final String url1 = url;
        
        final JSONArray jsonArray = new JSONArray(stopIdList);
        
        /* Use an AsyncTask to make http call */
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                /* Make a Post call */
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url1);
                HttpResponse httpResponse = null;
                String body = "";
                try
                {
                    /* Encoding the body as a text in a string entitiy */
                    StringEntity se = new StringEntity(jsonArray.toString());
                    httpPost.setEntity(se);
                    httpPost.addHeader("Accept", HEADER_ACCEPT);
                    httpPost.addHeader("Content-Type", "application/json");
                    
                    Log.i(TAG, "JSON Body" + jsonArray.toString());
                    
                    /* Executing Http-Call as a blocking task */
                    httpResponse = httpClient.execute(httpPost);
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    if (statusCode == 200)
                    {
                        /* Handling result */
                        
                        body = EntityUtils.toString(httpResponse.getEntity());
                        Log.i(TAG, "subscribe response: " + body);
                    }
                    else
                    {
                        Log.i(TAG, "subscribe request statuscode: " + statusCode);
                    }
                }
                catch (UnsupportedEncodingException e1)
                {
                    e1.printStackTrace();
                }
                catch (ClientProtocolException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                
                if (pushListener != null)
                {
                    pushListener.onResponse(URL_SUBSCRIBE_STOPS, httpResponse, body);
                }
                httpClient.getConnectionManager().shutdown();
                return null;
            }
        };
        task.execute((Void[]) null);
    }
    
    /**
     * Replaces the shared instance even if one exists, recomputing baseUrl for the active key and
     * starting with an empty regId and no cached profile. Code still holding the old instance
     * keeps using its state.
     */
    public static void resetInstance(Activity activity, Context context)
    {
        instance = new MDVPushNotificationManager(activity, context);
    }
    
    /**
     * Wraps one line in a list and reuses the bulk unsubscribe request.
     */
    public void unsubscribeToALine(final Line line, final MDVPushNotificationResponseListener pushListener)
    {
        ArrayList<Line> lines = new ArrayList<Line>();
        lines.add(line);
        unsubscribeToLines(lines, pushListener);
    }
    
    /**
     * Mirror of subscribeToLines on the unsubscribe path. It builds the same net:branch+id
     * strings, so a line is unsubscribed under the id it was subscribed with.
     */
    public void unsubscribeToLines(final ArrayList<Line> lines, final MDVPushNotificationResponseListener pushListener)
    {
        Log.i(TAG, "unsubscribing to Lines ");
        if (profile == null)
            profile = getProfile();
        
        String url = baseUrl + URL_UNSUBSCRIBE_SERVICES + profile.deviceId;
        Line ln;
        String serviceId;
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        ArrayList<String> serviceIdList = new ArrayList<String>();
        
        for (int i = 0; i < lines.size(); i++)
        {
            ln = lines.get(i);
            sb.append("\"");
            serviceId = ln.getNet() + ":" + ln.getBranch() + ln.getId();
            serviceIdList.add(serviceId);
            sb.append(serviceId);
            sb.append("\"");
            if (i != lines.size() - 1)
                sb.append(",");
        }
        sb.append("]");
        final String url1 = url;
        
        final JSONArray jsonArray = new JSONArray(serviceIdList);
        
        /* Use an AsyncTask to make http call */
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                /* Make a Post call */
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url1);
                HttpResponse httpResponse = null;
                String body = "";
                try
                {
                    StringEntity se = new StringEntity(jsonArray.toString());
                    httpPost.setEntity(se);
                    httpPost.addHeader("Accept", HEADER_ACCEPT);
                    httpPost.addHeader("Content-Type", "application/json");
                    
                    Log.i(TAG, "JSON Body" + jsonArray.toString());
                    
                    /* Executing Http-Call as a blocking task */
                    httpResponse = httpClient.execute(httpPost);
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    if (statusCode == 200)
                    {
                        /* Handling result */
                        
                        body = EntityUtils.toString(httpResponse.getEntity());
                        // On 200 the same local record is updated with false, under the same FCM
                        // sender id condition as subscribing.
                        if (AppConfig.getInstance().FCM_SenderId != null)
                        {
                            // Saving it in the preference manager
                            ProfileManager.getInstance().updateCompanionNotificationLines(lines, false);
                        }
                        Log.i(TAG, "unsubscribe response: " + body);
                    }
                    else
                    {
                        Log.i(TAG, "unsubscribe request statuscode: " + statusCode);
                    }
                }
                catch (UnsupportedEncodingException e1)
                {
                    e1.printStackTrace();
                }
                catch (ClientProtocolException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                
                if (pushListener != null)
                {
                    pushListener.onResponse(URL_UNSUBSCRIBE_SERVICES, httpResponse, body);
                }
                httpClient.getConnectionManager().shutdown();
                return null;
            }
        };
        task.execute((Void[]) null);
    }
    
    /**
     * Wraps one stop in a list and reuses the bulk stop unsubscribe request.
     */
    public void unsubscribeToAStop(final Odv stop, final MDVPushNotificationResponseListener pushListener)
    {
        ArrayList<Odv> stops = new ArrayList<Odv>();
        stops.add(stop);
        unsubscribeToStops(stops, pushListener);
    }
    
    /**
     * Mirror of subscribeToStops on the unsubscribe path; no local state changes on success.
     */
    public void unsubscribeToStops(final ArrayList<Odv> stops, final MDVPushNotificationResponseListener pushListener)
    {
        Log.i(TAG, "unsubscribing to Stops");
        if (profile == null)
            profile = getProfile();
        
        String url = baseUrl + URL_UNSUBSCRIBE_STOPS + profile.deviceId;
        Odv stop;
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        String stopId;
        ArrayList<String> stopIdList = new ArrayList<String>();
        
        for (int i = 0; i < stops.size(); i++)
        {
            stop = stops.get(i);
            sb.append("\"");
            stopId = stop.getID();
            stopIdList.add(stopId);
            sb.append(stopId);
            sb.append("\"");
            if (i != stops.size() - 1)
                sb.append(",");
        }
        sb.append("]");
        final String url1 = url;
        
        final JSONArray jsonArray = new JSONArray(stopIdList);
        
        /* Use an AsyncTask to make http call */
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                /* Make a Post call */
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url1);
                HttpResponse httpResponse = null;
                String body = "";
                try
                {
                    /* Encoding the body as a text in a string entitiy */
                    StringEntity se = new StringEntity(jsonArray.toString());
                    httpPost.setEntity(se);
                    httpPost.addHeader("Accept", HEADER_ACCEPT);
                    httpPost.addHeader("Content-Type", "application/json");
                    
                    Log.i(TAG, "JSON Body" + jsonArray.toString());
                    
                    /* Executing Http-Call as a blocking task */
                    httpResponse = httpClient.execute(httpPost);
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    if (statusCode == 200)
                    {
                        /* Handling result */
                        
                        body = EntityUtils.toString(httpResponse.getEntity());
                        Log.i(TAG, "unsubscribe response: " + body);
                    }
                    else
                    {
                        Log.i(TAG, "unsubscribe request statuscode: " + statusCode);
                    }
                }
                catch (UnsupportedEncodingException e1)
                {
                    e1.printStackTrace();
                }
                catch (ClientProtocolException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                
                if (pushListener != null)
                {
                    pushListener.onResponse(URL_UNSUBSCRIBE_STOPS, httpResponse, body);
                }
                httpClient.getConnectionManager().shutdown();
                return null;
            }
        };
        task.execute((Void[]) null);
    }
    
    /**
     * Runs on the delete task's worker thread after a 200; profile is non-null because
     * deleteProfile loads it first. genericMessages goes back to true, the same value a new
     * registration sets.
     */
    private void deleteMDVPushNotificationProfile()
    {
        profile.deviceToken = "";
        profile.deviceId = null;
        profile.genericMessages = true;
        ProfileManager.getInstance().removeAppPreference(PROFILE_PUSH_USER);
    }
    
    /**
     * Changes only the cached profile and its saved preference; the server learns of it through
     * updateProfile. profile must already be loaded by an earlier call, otherwise the first line
     * throws NullPointerException.
     */
    public void updateMDVPushNotificationProfileGenericMessagesEnabled(boolean genericMessages)
    {
        profile.genericMessages = genericMessages;
        ProfileManager.getInstance().setAppPreference(PROFILE_PUSH_USER, profile.serialize());
    }
    
    /**
     * Called on the registration worker thread after a positive reply. It writes into the cached
     * profile object and saves its serialized form, so a later getProfile rebuilds the same token
     * and id.
     */
    private void updateMDVPushNotificationProfile(String regid, String deviceId)
    {
        profile.deviceToken = regid;
        profile.deviceId = deviceId;
        profile.genericMessages = true;
        ProfileManager.getInstance().setAppPreference(PROFILE_PUSH_USER, profile.serialize());
    }
    
    /**
     * Rebuilds a profile from the saved preference, or creates a default one when no preference
     * exists. It never assigns the profile field, so each caller that wants it cached does that
     * itself.
     */
    public MDVPushNotificationProfile getProfile()
    {
        MDVPushNotificationProfile pushProfile;
        String userProfileString = ProfileManager.getInstance().getAppPreference(MDVPushNotificationManager.PROFILE_PUSH_USER);
        
        // A missing preference yields null here, which is also the state right after
        // deleteMDVPushNotificationProfile removes it.
        if (userProfileString == null)
        {
            pushProfile = MDVPushNotificationProfile.create();
        }
        else
        {
            pushProfile = MDVPushNotificationProfile.create(userProfileString);
        }
        return pushProfile;
    }
    
    /**
     * Reloads the profile and, when no device id has been saved, starts registration without a
     * listener; otherwise nothing is sent. That registration posts whatever regId holds at that
     * moment.
     */
    public void checkProfile()
    {
        Log.i(TAG, "Checking MdvPushProfile");
        profile = getProfile();
        if (profile.deviceId == null)
        {
            registerForPushNotification(null/* Listener */, false/* UpdateLines */);
        }
    }
}
