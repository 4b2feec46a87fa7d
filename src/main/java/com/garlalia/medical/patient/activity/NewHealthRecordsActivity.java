/*
 * Lets a patient compose a health record from typed text, speech-recognition results, quick-reply
 * snippets and up to nine photos, then saves it to the server. Selected photo paths live in the
 * class-level Bimp.selectedPaths list, which is cleared when the screen starts and when it is
 * destroyed, and which PhotosListAdapter draws into the photos strip on each resume. Saving
 * uploads each photo on its own through NetAccess.uploadFile. uploadCallBack collects the returned
 * URLs, and once their count matches the path count, submit posts the text and the URLs as a JSON
 * array; with no photos, submit runs at once. Leaving with unsaved input goes through the
 * overridden finish, which asks whether to save or discard, and alreadyFinish keeps that prompt
 * from coming back.
 */
package com.garlalia.medical.patient.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.adapter.PhotosListAdapter;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.base.DeviceLayerCallback;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.Bimp;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.iflytek.speech.util.JsonParser;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lovebugs.sweetalert.SweetAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 患者信息添加健康档案activity
 */
public class NewHealthRecordsActivity extends BaseActivity {

    public Context mContext;

    /**
     * Main text field; its trimmed text is sent as "content" in submit and, together with the
     * photo count, decides whether leaving needs a confirmation.
     */
    @ViewInject(R.id.health_records_main)     private EditText health_records_main;

    @ViewInject(R.id.health_records_quick_reply)              private ImageButton health_records_quick_reply;
    @ViewInject(R.id.health_records_voice)                    private ImageButton health_records_voice;
    @ViewInject(R.id.health_records_photograph)               private ImageButton health_records_photograph;
    @ViewInject(R.id.health_records_select_photos)            private ImageButton health_records_select_photos;
    @ViewInject(R.id.health_records_show_hidden_pictures)     private ImageButton health_records_show_hidden_pictures;

    /**
     * Container that the adapter fills with the selected photos; it is shown or hidden by the text
     * field, the camera, gallery and show-hidden buttons.
     */
    @ViewInject(R.id.activity_new_health_records_photos)           private LinearLayout photos;


    private Handler mHandler;

    private PhotosListAdapter adapter;

    private SpeechRecognizer mIat;
    private RecognizerDialog iatDialog;

    /**
     * Progress dialog built in initControl; it is shown while saving and dismissed by submit, both
     * network callbacks, onBackPressed and onDestroy.
     */
    private SweetAlertDialog pDialog = null;
    private User user;

    /**
     * Dialog id passed to showDialog in onKeyDown and matched in onCreateDialog.
     */
    private static final int APP_EXIT = 0; // 系统退出
    /**
     * Request code that onActivityResult uses to recognise the quick-reply result.
     */
    private static final int QUICK_REPLAY_REQUEST_CODE = 3;

    File out;
    Uri photoUri;
    String bookDate;
    String content;

    /**
     * Any bitmaps held here are recycled in onDestroy, after which the list is set to null.
     */
    public List<Bitmap> imgList = new ArrayList<Bitmap>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_new_health_records;
    }

    @Override
    public int getOptionMenuId() {
        return R.menu.new_health_records_menu;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the save item is handled here; every item is still passed on to the superclass.
        switch (menuItem.getItemId()){
            case R.id.new_health_records_ok : //进行保存信息
                health_saveUserRecordsCourse();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void initControl() {

        toolbar.setNavigationIcon(R.drawable.icon_cancel);

        // The recognizer and its dialog share mInitListener; setParam sets up mIat again before
        // each time the dialog is shown.
        mIat = SpeechRecognizer.createRecognizer(this, mInitListener);
        iatDialog = new RecognizerDialog(this, mInitListener);

        pDialog = new SweetAlertDialog(this, 5);

        // Read once here; its userId goes into both the upload requests and the save request.
        user = getGarlaliaApplication().getCurrentUser();

        health_records_select_photos.setOnClickListener(mOnClickListener);
        health_records_photograph.setOnClickListener(mOnClickListener);
        health_records_quick_reply.setOnClickListener(mOnClickListener);
        health_records_voice.setOnClickListener(mOnClickListener);

        health_records_show_hidden_pictures.setOnClickListener(mOnClickListener);
        // Tapping the text field hides the photo strip before asking for the soft keyboard.
        health_records_main.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                photos.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(health_records_main, 0);
            }
        });

        // Bimp state is class-level and so outlives this activity; it is reset here before the
        // adapter is built.
        Bimp.clear();
        adapter = new PhotosListAdapter(this);
    }

    /***
     * 事件监听
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.health_records_quick_reply:
                    goQuickReplyActivity();
                    break;
                case R.id.health_records_voice:
                    // Parameters are cleared and set again on each press; results arrive in
                    // recognizerDialogListener, which appends them to the text.
                    setParam();
                    iatDialog.setListener(recognizerDialogListener);
                    iatDialog.show();
                    break;
                case R.id.health_records_photograph:

                    photos.setVisibility(View.VISIBLE);
                    // The camera path is added only while fewer than nine are selected; a tenth
                    // shot is dropped without notice.
                    DeviceLayer.getInstance().camera(new DeviceLayerCallback<String>() {
                        @Override
                        public void onSuccess(String path) {
                            if (Bimp.selectedPaths.size() < 9) {
                                Bimp.selectedPaths.add(path);
                            }
                        }
                    });
                    break;
                case R.id.health_records_select_photos:
                        photos.setVisibility(View.VISIBLE);
                        // Asks for at most nine minus the current count, and adds the batch only
                        // if the total stays within nine, otherwise none of it; e.g. with 7
                        // selected the limit is 2, and a 3-path result would be discarded whole.
                        DeviceLayer.getInstance().picture(9-Bimp.selectedPaths.size(),new DeviceLayerCallback<String[]>() {
                            @Override
                            public void onSuccess(String[] paths) {
                                if(paths != null && (Bimp.selectedPaths.size() + paths.length) <= 9){
                                    for(String path : paths){
                                        Bimp.selectedPaths.add(path);
                                    }
                                }
                            }
                        });
                    break;
                case R.id.health_records_show_hidden_pictures:
                    // The toast does not stop the toggle below; the strip is still shown or
                    // hidden.
                    if(Bimp.selectedPaths.size() == 0){
                        Toast.makeText(NewHealthRecordsActivity.this,"暂无图片",Toast.LENGTH_SHORT).show();
                    }
                    if(photos.getVisibility() == View.GONE){
                        // When opening the strip, the keyboard is hidden first, but only if the
                        // window already has a decor view.
                        View views = getWindow().peekDecorView();//PeekDecorView是Window中的一个API
                        if(views != null){
                            InputMethodManager inputmanger = (InputMethodManager)NewHealthRecordsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputmanger.hideSoftInputFromWindow(views.getWindowToken(), 0);
                        }
                        photos.setVisibility(View.VISIBLE);
                    }else{
                        photos.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * The chosen snippet comes back in onActivityResult under QUICK_REPLAY_REQUEST_CODE.
     */
    public void goQuickReplyActivity() {
        Intent intent = new Intent(this, QuickReplyActivity.class);
        startActivityForResult(intent,QUICK_REPLAY_REQUEST_CODE);
    }

    /**
     * 返回键事件
     */
    @Override
    public void onBackPressed() {
        // finish here is the overridden one, so with unsaved input it shows the save prompt
        // instead of closing.
        pDialog.dismiss();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pDialog.dismiss();
        // Clearing the shared selection lets the next record start with no photos.
        Bimp.clear();

        if(imgList != null && imgList.size() > 0){
            for(Bitmap bitmap : imgList){
                if(bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }
            imgList.clear();
            imgList = null;
            System.gc();
        }
    }
    /**
     * Dismisses the progress dialog first, then refuses to post when the trimmed text is empty and
     * no photo URLs were collected; e.g. a blank form saved with no photos reaches this from
     * health_saveUserRecordsCourse and only shows the toast.
     */
    private void submit() {
        pDialog.dismiss();
        // imgURLS is non-null here because health_saveUserRecordsCourse assigns a fresh list
        // before any path can reach submit.
        if(health_records_main.getText().toString().trim().equals("") && imgURLS.size() == 0 ){
            Toast.makeText(NewHealthRecordsActivity.this, "没有保存任何资料，请输入需要文字或上传图片！", Toast.LENGTH_SHORT).show();
        }else {
            Map map = new HashMap<>();
            map.put("userId", user.getUserId());
            map.put("content", health_records_main.getText().toString().trim());
            try {
                if (imgURLS != null && imgURLS.size() > 0) {
                    // The URLs are sent under "photo" as a JSON array only when present; content
                    // may be an empty string when photos exist.
                    JSONArray jsonImgUrls = new JSONArray(imgURLS);
                    map.put("photo", jsonImgUrls);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The server reply goes to mRequestCallBack, which closes the screen on success.
            NetAccess.post("saveUserHealthRecords.action", map, mRequestCallBack);
        }
    }
    /**
     * Shows a non-cancelable progress dialog and resets imgURLS, then either starts one upload per
     * selected path or, with no photos, submits straight away.
     */
    public void health_saveUserRecordsCourse() {
        pDialog.setTitleText("正在创建健康档案... ...");
        pDialog.show();
        pDialog.setCancelable(false);

        try{
            Map<String,String> map = new HashMap<String, String>();
            imgURLS = new ArrayList<String>();
            if(Bimp.selectedPaths != null && Bimp.selectedPaths.size() > 0){
                pDialog.setTitleText("正在上传健康档案图片... ...");
                map.put("userId",user.getUserId());
                map.put("type","5");//5为健康档案图片上传
                for (int i = 0; i < Bimp.selectedPaths.size(); i++) {
                    // Every upload shares the same parameter map; uploadCallBack counts the
                    // replies to know when all are done.
                    NetAccess.uploadFile("uploadFile.action", Bimp.selectedPaths.get(i), map, uploadCallBack);
                }
            }else{
                submit();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //获取快速回复
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED is handled. The quick-reply result is expected to
        // carry a QUICKREPLY_KEY extra, which is appended at the end of the text.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {

                case QUICK_REPLAY_REQUEST_CODE:
                    String quickReply = data.getExtras().getString(QuickReplyActivity.QUICKREPLY_KEY);
                    health_records_main.append(quickReply);
                    DeviceLayer.getInstance().showKeyboard(health_records_main);
                    break;
            }
        }
    }

    /**
     * Returns null for null bytes, and uses the decoding options only when they are given.
     */
    public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
        if (bytes != null)
            if (opts != null) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length,opts);
            }else{
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return null;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams; e.g.
     * 2500 bytes arrive as chunks of 1024, 1024 and 452.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        inStream.close();
        return data;
    }

    public String getString(String content) {
        if (content == null)
            return "";
        else {
            for (int i = content.length() - 1; i > 0; i--) {
                content.charAt(i);
            }
        }
        return null;
    }


    // 回调结果
    List<String> imgURLS = null;
    /**
     * Final save callback: on success it reports RESULT_OK to the caller and closes; on failure it
     * shows the server message and leaves the screen open with the input intact.
     */
    private final NetAccess.NetCallBack<Map> mRequestCallBack = new NetAccess.NetCallBack<Map>() {

        @Override
        public void onSuccess(Map map) {
            pDialog.dismiss();
            // RESULT_OK tells the caller a record was created.
            setResult(RESULT_OK);
            // Set before finish so the overridden finish closes at once instead of prompting to
            // save.
            alreadyFinish = true;
            finish();
            Toast.makeText(NewHealthRecordsActivity.this, "保存成功！", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            pDialog.dismiss();
            showErrorAlertDialog(msg);
        }
    };
    /**
     * Per-photo upload callback: each success adds the returned imgURL, and the record is
     * submitted when the URL count equals the selected count; e.g. with 3 photos, submit runs on
     * the third success.
     */
    private final NetAccess.NetCallBack<Map> uploadCallBack = new NetAccess.NetCallBack<Map>() {
        @Override
        public void onSuccess(Map map) {
            try{
                // A reply without imgURL throws here; the exception is printed and that upload is
                // not counted.
                String httpFile = map.get("imgURL").toString().trim();
                imgURLS.add(httpFile);
                // 所有图片上传完成后再提交
                if (Bimp.selectedPaths.size() == imgURLS.size()) {
                    submit();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        @Override
        public void onFailure(HttpException error, String msg) {
            // A failed upload dismisses the progress dialog and shows the message; this save does
            // not reach submit.
            pDialog.dismiss();
            showErrorAlertDialog(msg);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The strip is rebuilt from the adapter on every resume.
        adapter.fillView(photos);
    }
    /**
     * Once true, finish closes the screen without asking.
     */
    private boolean alreadyFinish = false;

    @Override
    public void finish(){
        // Closes directly when nothing was entered or a close was already allowed; otherwise it
        // asks first.
        if((health_records_main.length() == 0 && Bimp.selectedPaths.size() == 0) || alreadyFinish){//没有录入资料
            super.finish();
        }else{
            // Setting the flag before the prompt means a later finish call, such as the discard
            // button's, closes without asking again.
            alreadyFinish = true;
            go_home();
        }
    }
    private void go_home() {
        //判断有无录入资料
        new AlertDialog.Builder(NewHealthRecordsActivity.this)
                .setTitle("确定要返回吗？")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("保存",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Saving ends through mRequestCallBack, which finishes the
                                // activity once the record is stored.
                                health_saveUserRecordsCourse();
                            }
                        })
                .setNegativeButton("继续返回",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                NewHealthRecordsActivity.this.finish();
                            }
                        }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Only the first back key-down, not repeats, opens the exit dialog, and it is consumed;
        // every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showDialog(APP_EXIT);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // With no text and no photos the screen is finished and no dialog is returned; otherwise
        // APP_EXIT builds the save-or-discard dialog.
        if(health_records_main.length() == 0 && Bimp.selectedPaths.size() == 0){//没有录入资料
            finish();
        }else{
            if(id == APP_EXIT){//判断有无录入资料
                return new AlertDialog.Builder(NewHealthRecordsActivity.this)
                        .setTitle("确定要返回吗？")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("保存",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        health_saveUserRecordsCourse();
                                    }
                                })
                        .setNegativeButton("继续返回",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The flag is set before finish so the overridden finish
                                        // closes instead of prompting again.
                                        alreadyFinish = true;
                                        NewHealthRecordsActivity.this.finish();
                                    }
                                }).create();
            }
        }
        return null;
    }
    /**
     * 语音解析部分
     */
   private final RecognizerDialogListener recognizerDialogListener = new RecognizerDialogListener() {
        // Every result chunk is appended whatever isLast is, and the cursor is moved to the end of
        // the text.
        public void onResult(RecognizerResult results, boolean isLast) {
            String text = JsonParser.parseIatResult(results.getResultString());
            health_records_main.append(text);
            health_records_main.setSelection(health_records_main.length());

            mHandler = new Handler();
            // The soft keyboard is requested again after a 100 ms delay.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager) health_records_main.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(health_records_main, 0);
                }
            }, 100);

        }

        public void onError(SpeechError error) {

        }
    };

    private final InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
        }
    };
    /**
     * The first call clears any earlier parameters, so only the values set below apply; the
     * recorded audio is written under the external storage directory.
     */
    public void setParam() {
        //清空参数
        mIat.setParameter("params", null);
        //设置语言
        mIat.setParameter("language", "zh_cn");
        //设置语言区域
        mIat.setParameter("accent", "zh_cn");

        mIat.setParameter("vad_bos", "4000");
        //设置语音后端点静音检测时间，单位ms
        mIat.setParameter("vad_eos", "1000");
        //设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", "1");
        // 设置音频保存路径
        mIat.setParameter("asr_audio_path",
                Environment.getExternalStorageDirectory() + "/iflytek/wavaudio.pcm");
    }
}
