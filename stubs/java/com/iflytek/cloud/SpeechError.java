// A stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud): called members only.
package com.iflytek.cloud;

/** A recognition error. */
public class SpeechError extends Exception {

    public SpeechError(String description) {
        super(description);
    }
}
