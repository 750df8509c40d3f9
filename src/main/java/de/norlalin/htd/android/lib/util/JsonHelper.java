/*
 * Readers for org.json objects that look up a value either directly or one level down inside a
 * named child object. When the key is missing or the value has the wrong type, each returns the
 * caller's default instead of throwing. Failures are logged at info level with the inner key name
 * and the exception message.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**********************************************************************************************************************/

public class JsonHelper
{
   /**********************************************************************************************************************/
   
   public static String getNestedString(JSONObject json, String firstName, String secondName, String defaultValue)
   {
      try
      {
         // A missing child object, a child that is not an object, or a missing inner key all raise
         // JSONException and so end in the default.
         String value = json.getJSONObject(firstName).getString(secondName);
         
         // getString turns a JSON null into the text "null", so both that and a real string "null"
         // come back as the default. Example: {"a":{"b":null}} with default "x" returns "x".
         if (value.compareTo("null") == 0)
            value = defaultValue;
         
         return (value);
      }
      catch (JSONException ex)
      {
         Log.i(JsonHelper.class.getName(), "valueName: " + secondName + " - " + ex.getMessage());
         return (defaultValue);
      }
   }
   
   /**********************************************************************************************************************/
   
   public static long getNestedLong(JSONObject json, String firstName, String secondName, long defaultValue)
   {
      try
      {
         // A JSON null is not a number, so it throws and yields the default; org.json also accepts
         // numeric strings, so "7" gives 7.
         return (json.getJSONObject(firstName).getLong(secondName));
      }
      catch (JSONException ex)
      {
         Log.i(JsonHelper.class.getName(), "valueName: " + secondName + " - " + ex.getMessage());
         return (defaultValue);
      }
   }
   
   /**********************************************************************************************************************/
   
   public static int getNestedInt(JSONObject json, String firstName, String secondName, int defaultValue)
   {
      try
      {
         return (json.getJSONObject(firstName).getInt(secondName));
      }
      catch (JSONException ex)
      {
         Log.i(JsonHelper.class.getName(), "valueName: " + secondName + " - " + ex.getMessage());
         return (defaultValue);
      }
   }
   
   /**********************************************************************************************************************/
   
   public static String getString(JSONObject json, String name, String defaultValue)
   {
      try
      {
         // Applies the same null-to-default rule as getNestedString, but to a top-level key.
         String value = json.getString(name);
         
         if (value.compareTo("null") == 0)
            value = defaultValue;
         
         return (value);
      }
      catch (JSONException ex)
      {
         Log.i(JsonHelper.class.getName(), "valueName: " + name + " - " + ex.getMessage());
         return (defaultValue);
      }
   }
   
   /**********************************************************************************************************************/
   
   public static long getLong(JSONObject json, String name, long defaultValue)
   {
      try
      {
         return (json.getLong(name));
      }
      catch (JSONException ex)
      {
         Log.i(JsonHelper.class.getName(), "valueName: " + name + " - " + ex.getMessage());
         return (defaultValue);
      }
   }
   
   /**********************************************************************************************************************/
   
   public static int getInt(JSONObject json, String name, int defaultValue)
   {
      try
      {
         return (json.getInt(name));
      }
      catch (JSONException ex)
      {
         Log.i(JsonHelper.class.getName(), "valueName: " + name + " - " + ex.getMessage());
         return (defaultValue);
      }
   }
   
   /**********************************************************************************************************************/
}
