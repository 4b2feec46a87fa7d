// A stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud): called members only.
package com.iflytek.cloud;

/** Told when a speech engine object is ready (code 0 = success). */
public interface InitListener {
    void onInit(int code);
}
