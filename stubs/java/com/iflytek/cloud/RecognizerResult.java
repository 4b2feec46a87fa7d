// A stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud): called members only.
package com.iflytek.cloud;

/** One dictation result in iFlytek's "iat" JSON form ({"sn":..,"ls":..,"ws":[{"cw":[{"w":..}]}]}). */
public class RecognizerResult {

    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
