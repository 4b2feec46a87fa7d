// A stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud): called members only.
package com.iflytek.cloud;

import android.content.Context;

/**
 * The dictation engine. Without a speech service there is nothing to recognise here, so its parameters
 * have no effect; RecognizerDialog does the listening.
 */
public class SpeechRecognizer {

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            listener.onInit(0);
        }
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        return true;
    }
}
