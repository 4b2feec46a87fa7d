// A stand-in for xUtils (com.lidroid.xutils) RequestParams: called members only.
package com.lidroid.xutils.http;

import java.util.LinkedHashMap;
import java.util.Map;

/** Request parameters; NetAccess sends them as the form body. */
public class RequestParams {
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void addQueryStringParameter(String name, String value) {
        params.put(name, value);
    }

    public Map<String, String> getQueryStringParams() {
        return params;
    }
}
