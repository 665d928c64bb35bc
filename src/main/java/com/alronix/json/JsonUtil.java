/*
 * Static helpers that read typed values out of org.json objects and arrays. They return a default
 * instead of throwing when the object is null, the key is empty or absent, or conversion fails:
 * "", 0, false, null or an empty collection. A separate logging helper prefixes each message with
 * the calling class and line. No state is shared apart from the constants.
 */
package com.alronix.json;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {


    /**
     * Tag used by logMessage when no tag is given.
     */
    static final String LOG = "JSON_LOG";
    static final boolean PRINT_LOG = true;

    static public String getJSONValue (JSONObject json, String key){
        String value= "";
        try{
            // A null key throws inside the try and is swallowed, so it also yields "". getString
            // turns non-string values into text, so 5 becomes "5".
            if ( json != null && !key.equals("") )
            {
                if (json.has(key))
                    value = json.getString(key);
            }
        }catch(Exception e){}

        return value;
    }

    static public JSONArray getJSONArray(JSONObject json, String key){

        try{
            // Every failure path ends in a new empty array, so callers never receive null here.
            if ( json != null && !key.equals("") )
            {
                if (json.has(key))
                    return json.getJSONArray(key);
                else
                    return new JSONArray();
            }
        }catch(Exception e){}

        return new JSONArray();
    }

    static public JSONObject getJSONObject (JSONObject json, String key){
        // Unlike the other getters, a missing key or a non-object value gives null, so callers
        // must check for it.
        JSONObject value= null;
        try{

            if ( json != null )
            {
                if (!key.equals("") && json.has(key))
                    value = json.getJSONObject(key);
            }
        }catch(Exception e){}

        return value;
    }

    static public boolean getJSONBoolean (JSONObject json, String key) {
        boolean value = false;

        if (json != null) {
            if (json.has(key)) {
                try {
                    String strVal = json.getString(key);
                    // Matching ignores case, so "Yes" or "ON" gives true. A value such as "2"
                    // matches neither list and stays false. A JSON true is read by getString as
                    // the text "true".
                    if (strVal.equalsIgnoreCase("true") || strVal.equalsIgnoreCase("yes") || strVal.equalsIgnoreCase("on") || strVal.equalsIgnoreCase("1")) {
                        value = true;
                    }
                    if (strVal.equalsIgnoreCase("false") || strVal.equalsIgnoreCase("no") || strVal.equalsIgnoreCase("off") || strVal.equalsIgnoreCase("0")) {
                        value = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return value;
    }

    /**
     * The primitive is boxed on return, so the result is never null; a missing key gives 0.
     */
    static public Long getJSONLong (JSONObject json, String key){
        long value= 0;
        try{
            if ( json != null && !key.equals("") )
            {
                if (json.has(key))
                    value = json.getLong(key);
            }
        }catch(Exception e){}

        return value;
    }

    static public int getJSONInteger (JSONObject json, String key){
        int value= 0;
        try{
            if ( json != null )
            {
                if (!key.equals("") && json.has(key))
                    value = json.getInt(key);
            }
        }catch(Exception e){}

        return value;
    }

    static public float getJSONFloat (JSONObject json, String key){
        float value = 0.0f;
        try{
            if ( json != null )
            {
                if (!key.equals("") && json.has(key))
                    value = (float)json.getDouble(key);
            }
        }catch(Exception e){}

        return value;
    }

    static public void checkEmptyJson(JSONObject json, String key) throws JSONException {
        if ( json == null || key.equals("") )
            throw new JSONException("Empty JSON or key");
    }

    static public JSONObject getJsonArrayItem(JSONArray jsonArray, int index) {
        JSONObject obj = null;

        try {
            // A null array, an index out of range or a non-object element is caught here and gives
            // null after a stack trace.
            obj = jsonArray.getJSONObject(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    static public double getJSONDouble (JSONObject json, String key) {
        double value = 0;
        try {
            if ( json != null )
            {
                if (!key.equals("") && json.has(key))
                    value = json.getDouble(key);
            }
        }catch(Exception e){}

        return value;
    }

    static public ArrayList<String> getStringArray (JSONObject json, String key){
        try{
            if ( json != null && !key.equals("") )
            {
                if (json.has(key)) {
                    Object value = json.get(key);
                    // Each element of an array is converted with getString. Any other value is
                    // cast, and a failed cast lands in the catch, which gives an empty list.
                    if (value instanceof JSONArray) {
                        JSONArray array = (JSONArray) value;
                        ArrayList<String> strings = new ArrayList<String>();
                        for (int i = 0; i < array.length(); i++) {
                            strings.add(array.getString(i));
                        }
                        return strings;
                    }
                    return (ArrayList<String>) value;
                }
            }
        }catch(Exception e){}

        return new ArrayList<String>();
    }

    static public void logMessage(String tag, int severity, String log_msg) {

        String LOGName = LOG;

        // A null tag falls back to the default tag.
        if (tag==null){
            LOGName = LOG;
        }
        else {
            LOGName = tag;
        }

        if (log_msg==null){
            log_msg = "";
        }

        // Stack index 3 is the method that called logMessage
        String caller = Thread.currentThread().getStackTrace()[3].getClassName();
        caller = caller.substring(caller.lastIndexOf(".") + 1) + ":" + Thread.currentThread().getStackTrace()[3].getLineNumber();

        // severity must be an android.util.Log priority such as Log.DEBUG.
        Log.println(severity, LOGName, "(" + caller + ") : " + log_msg);
    }

}
