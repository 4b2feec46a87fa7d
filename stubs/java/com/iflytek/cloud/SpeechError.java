// A stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud): called members only.
package com.iflytek.cloud;

/** A recognition error with iFlytek's error code. */
public class SpeechError extends Exception {

    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return getMessage() + "(错误码:" + errorCode + ")";
    }
}
