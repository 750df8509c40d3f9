/*
 * Keeps one process-wide instance that reaches the Google Analytics library only through
 * reflection and silently ignores any reflective failure. The constructor reads "propertyId" from
 * the config and sets the local dispatch period. sendScreenView asks getTracker for a cached
 * tracker, which is built from an XML resource chosen by propertyId, and then sends an app-view
 * hit on it. Trackers are cached in a map keyed by the id that getTracker receives, and its only
 * caller here passes propertyId.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import de.norlalin.htd.android.lib.config.ConfigReader;
import de.norlalin.htd.android.lib.util.StringUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {

  private static final String TAG = AnalyticsTracker.class.getName();
  private static AnalyticsTracker instance = null;
  private HashMap trackers = new HashMap();
  private String propertyId = "";

  private AnalyticsTracker(Context context) {
    ConfigReader reader = new ConfigReader(context);
    propertyId = reader.getValue("propertyId");
    // "PRODUKTIV" gets a local dispatch period of 120 seconds; any other value, null included,
    // gets 30.
    int localDispatch = propertyId != null && propertyId.equals("PRODUKTIV") ? 120 : 30;
    try {
      Class clazz = Class.forName("com.google.android.gms.analytics.GoogleAnalytics");
      
      Method getInstance = clazz.getDeclaredMethod("getInstance", Context.class);
      
      Method setLocalDispatchPeriod = clazz.getDeclaredMethod("setLocalDispatchPeriod", Integer.TYPE);
      
      // getInstance is static, hence the null receiver; its result becomes the receiver for
      // setLocalDispatchPeriod.
      setLocalDispatchPeriod.invoke(clazz.cast(getInstance.invoke(null, context)), localDispatch);
    }
    catch (Exception ex) {
      
    }

    // The check runs after the dispatch setup, which for a missing value has already used the
    // 30-second default.
    if (StringUtil.isEmpty(propertyId)) {
      Log.e(TAG, "propertyId nicht im Manifest angegeben!");
    }

  }

  /**
   * The constructor uses the context of the first call alone to read the config; contexts passed
   * on later calls are ignored here.
   */
  public static AnalyticsTracker getInstance(Context context) {
    if (instance == null) {
      instance = new AnalyticsTracker(context);
    }

    return instance;
  }

  public void onActivityAttached(Activity activity) {
  }

  public void onActivityDetached(Activity activity) {
  }

  /**
   * A tracker is created at most once per id, and a null result is stored as well, so containsKey
   * stays true and creation is not tried again for that id.
   */
  private synchronized Object getTracker(String id, Context context) {
    Object t = null;
    try {
      if (propertyId != null && !trackers.containsKey(id)) {
        // "PRODUKTIV" and "TEST" each get their own tracker resource; any other non-null string
        // uses app_tracker_entwickler.
        switch (propertyId) {
          case "PRODUKTIV":
            t = createTracker(context, R.xml.app_tracker_produktiv);
            break;
          case "TEST":
            t = createTracker(context, R.xml.app_tracker_test);
            break;
          default:
            t = createTracker(context, R.xml.app_tracker_entwickler);
            break;
        }

        trackers.put(id, t);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return trackers.get(id);
  }

  /**
   * Returns null when any reflective step throws.
   */
  public Object createTracker(Context context, final int resId) {
    Object result = null;
    try {
      Class clazz = Class.forName("com.google.android.gms.analytics.GoogleAnalytics");
      
      Method getInstance = clazz.getDeclaredMethod("getInstance", Context.class);
      
      Method newTracker = clazz.getDeclaredMethod("newTracker", Integer.TYPE);
      
      result = newTracker.invoke(clazz.cast(getInstance.invoke(null, context)), resId);
    }
    catch (Exception ex) {
      
    }
    
    return result;
  }

  public void sendScreenView(String screenName, Context context) {
    try {
      Class clazz = Class.forName("com.google.android.gms.analytics.Tracker");
      
      Method setScreenName = clazz.getMethod("setScreenName", String.class);
      // send takes a Map, which is why the result of the builder's build() is cast to Map below.
      Method send = clazz.getDeclaredMethod("send", Map.class);
      
      Class appViewBuilder = Class.forName("com.google.android.gms.analytics.HitBuilders$AppViewBuilder");
      Method build = appViewBuilder.getDeclaredMethod("build");
      
      Object tracker = getTracker(propertyId, context);
      if (tracker != null) {
        setScreenName.invoke(clazz.cast(tracker), screenName);
        // newInstance uses the builder's no-argument constructor; the hit goes out on the same
        // tracker whose screen name was just set.
        send.invoke(clazz.cast(tracker), Map.class.cast(build.invoke(appViewBuilder.newInstance())));
      }
    }
    catch (Exception ex) {
      
    }
  }
}
