/*
 * Static helpers that build org.json JSONObjects from a string map or from a single key and value,
 * rethrowing JSONException as an unchecked RuntimeException after printing its stack trace.
 */
package com.teltenor.game.sdk.base;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	
	 
    public static String FormatJson(Map<String, String> jsonMap) {
        return createJSON(jsonMap).toString();
    }
 
    public static JSONObject createJSON(Map<String, String> jsonMap) {
        JSONObject jsonObj = new JSONObject();
        try {
            // Iterating keySet means a null map throws NullPointerException, and putting a null
            // value removes that key, so it is absent from the output.
            for (String key : jsonMap.keySet()) {
                jsonObj.put(key, jsonMap.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return jsonObj;
    }
    
    public static JSONObject createJSON(String key, Object value) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return jsonObj;
    }
 
}
