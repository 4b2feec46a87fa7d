// A stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud.ui): called members only.
package com.iflytek.cloud.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dictation dialog. There is no speech service here, so the user types what would be heard
 * (an EditText with id android.R.id.edit); "说完了" returns it as one final result in iFlytek's iat
 * JSON form, and an empty text gives a "no speech" error, as the real service does.
 */
public class RecognizerDialog {

    private final Context context;
    private RecognizerDialogListener listener;

    public RecognizerDialog(Context context, InitListener initListener) {
        this.context = context;
        if (initListener != null) {
            initListener.onInit(0);
        }
    }

    public void setListener(RecognizerDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        final EditText heard = new EditText(context);
        heard.setId(android.R.id.edit);
        heard.setHint("请说话");
        new AlertDialog.Builder(context).setTitle("语音输入").setView(heard)
                .setPositiveButton("说完了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = heard.getText().toString().trim();
                        if (listener == null) {
                            return;
                        }
                        if (text.isEmpty()) {
                            listener.onError(new SpeechError("您好像没有说话哦"));
                        } else {
                            listener.onResult(new RecognizerResult(iat(text)), true);
                        }
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    private static String iat(String text) {
        try {
            JSONObject word = new JSONObject().put("sc", 0).put("w", text);
            JSONObject ws = new JSONObject().put("bg", 0).put("cw", new JSONArray().put(word));
            return new JSONObject().put("sn", 1).put("ls", true).put("bg", 0).put("ed", 0)
                    .put("ws", new JSONArray().put(ws)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
