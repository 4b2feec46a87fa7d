// A stand-in for xUtils (com.lidroid.xutils) ResponseInfo: called members only.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
