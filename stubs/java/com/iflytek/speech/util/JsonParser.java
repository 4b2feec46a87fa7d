// A stand-in for the JsonParser helper of iFlytek's speech demo (com.iflytek.speech.util): called members only.
package com.iflytek.speech.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads dictation results in iFlytek's iat JSON form. */
public class JsonParser {

    /** Joins the first candidate word of every "ws" entry; what was read before a malformed part is kept. */
    public static String parseIatResult(String json) {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                text.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text.toString();
    }
}
