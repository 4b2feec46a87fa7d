// A stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud.ui): called members only.
package com.iflytek.cloud.ui;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

/** Receives what the dictation dialog heard. */
public interface RecognizerDialogListener {
    void onResult(RecognizerResult results, boolean isLast);

    void onError(SpeechError error);
}
