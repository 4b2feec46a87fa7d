/*
 * Screen for writing or editing one patient's medical record. It has three text fields for
 * symptoms, diagnosis and advice, filled by typing, by iFlytek voice dictation or from the
 * quick-reply screen, and a strip of up to nine photos. Photo paths live in the static
 * Bimp.selectedPaths, which is cleared when the screen starts and when it is destroyed. Saving
 * uploads each path on its own through uploadCallBack, which collects the returned URLs in
 * imgURLS; once every path has a URL, submit posts the text and the URL list. Leaving with any
 * content first asks whether to save or discard.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.adapter.PhotosListAdapter;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.base.DeviceLayerCallback;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.bean.UserRecords;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.Bimp;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.garlalia.medical.patient.widget.RoundAngleImageView;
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
 * 保存病例记录
 */
public class NewMedicalRecordsActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {


    /**
     * Dialog id passed to showDialog by the back key; onCreateDialog builds the confirm dialog
     * only for this id.
     */
    private static final int APP_EXIT = 0;

    /**
     * 快捷回复
     */
    private static final int QUICK_REPLAY_REQUEST_CODE = 3;

    /**
     * 显示头像控件
     */
    @ViewInject(R.id.new_records_ima)
    private ImageView new_records_ima;
    /**
     * 显示姓名控件
     */
    @ViewInject(R.id.new_records_name)
    private TextView new_records_name;
    /**
     * 性别控件
     */
    @ViewInject(R.id.new_records_sex)
    private ImageView new_records_sex;
    /**
     * 病情摘要（年龄）
     */
    @ViewInject(R.id.new_records_age)
    private TextView new_records_age;
    /**
     * 主要症状(录入)
     */
    @ViewInject(R.id.new_records_main_suit)
    private TextView new_records_main_suit;
    /**
     * 语音输入按钮
     */
    @ViewInject(R.id.new_records_voice)
    private ImageView new_records_voice;
    /**
     * 诊断
     */
    @ViewInject(R.id.new_records_diagnosis)
    private TextView new_records_diagnosis;
    /**
     * 医生建议
     */
    @ViewInject(R.id.new_records_suggest)
    private TextView new_records_suggest;
    /**
     * 快捷回复按钮
     */
    @ViewInject(R.id.new_records_quick_reply)
    private ImageButton new_records_quick_reply;
    /**
     * 相机按钮
     */
    @ViewInject(R.id.new_records_photograph)
    private ImageButton new_records_photograph;
    /**
     * 照片选择按钮
     */
    @ViewInject(R.id.new_records_select_photos)
    private ImageButton new_records_select_photos;
    /**
     * 隐藏图片按钮控件
     */
    @ViewInject(R.id.new_records_show_hidden_pictures)
    private ImageButton new_records_show_hidden_pictures;
    /**
     * 显示图片
     */
    @ViewInject(R.id.activity_new_records_photos)
    private LinearLayout photos;

    /**
     * 加载照片
     */
    private PhotosListAdapter adapter;


    File out;

    Uri photoUri;

    private String age;

    private RoundAngleImageView img;

    private String sex;

    /**
     * 进度条对话框
     */
    private SweetAlertDialog pDialog = null;

    private int year;
    private int month;
    private int day;

    /**
     * 手机图片
     */
    public List<Bitmap> imgList = new ArrayList<Bitmap>();
    public Context mContext;
    private User user;

    /**
     * Set only when the caller passes an existing record under "USER_RECORD"; non-null means an
     * edit, so submit sends its recordsId and userId instead of a blank id.
     */
    private UserRecords userRecord = null;

    /**
     * Replaced with an empty list at the start of each save; each upload success adds one URL, and
     * submit sends the list as the "photo" JSON array.
     */
    List<String> imgURLS = null;

    /**
     * 用户ID
     */
    private String id;

    /**
     * One callback shared by every upload of a save, so completion is judged by count and not by
     * which file finished.
     */
    private final NetAccess.NetCallBack<Map> uploadCallBack = new NetAccess.NetCallBack<Map>() {

        @Override
        public void onSuccess(Map map) {

            // If the response has no "imgURL" key, the exception is only logged and that upload is
            // never counted.
            try {
                //设置图片的URL地址
                String httpFile = map.get("imgURL").toString().trim();
                imgURLS.add(httpFile);
                // Submits once, when the last URL arrives: with 3 selected paths the sizes go 1,
                // 2, 3, and only the third success matches 3 and calls submit. It relies on
                // Bimp.selectedPaths not changing while uploads run.
                if (Bimp.selectedPaths.size() == imgURLS.size()) {
                    submit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            // Closes the progress dialog before showing the error, so the user can try saving
            // again; other uploads still in flight keep running.
            pDialog.dismiss();
            showErrorAlertDialog(msg);
        }
    };


    /**
     * 保存病历请求回调
     */
    private final NetAccess.NetCallBack<Map> mRequestCallBack = new NetAccess.NetCallBack<Map>() {

        // A successful save hands the patient id back to the caller with RESULT_OK and closes the
        // screen.
        public void onSuccess(Map data) {
            Toast.makeText(NewMedicalRecordsActivity.this, "保存成功！", Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.putExtra("userId", id);
            setResult(RESULT_OK, intent);
            finish();
        }

        public void onFailure(HttpException error, String msg) {
            pDialog.dismiss();
            showErrorAlertDialog(msg);
        }

    };

/**********************************语音输入*******************************************/

    // 语音听写对象
    private SpeechRecognizer mIat;
    // 语音听写UI
    private RecognizerDialog iatDialog;
    // 延迟弹出软键盘
    private Handler mHandler;


    @Override
    public int getLayoutId() {
        return R.layout.activity_new_records;
    }


    @Override
    public int getOptionMenuId() {
        return R.menu.activity_new_record_menu;
    }

    /**
     * Builds the screen in a fixed order: the recognizer objects exist before any voice click,
     * userRecord is read before id is derived from it, and Bimp is cleared before the adapter
     * first draws the photo strip.
     */
    @Override
    public void initControl() {

        /*
         * 设置返回按钮
         */
        toolbar.setNavigationIcon(R.drawable.icon_cancel);
        // The toolbar's cancel icon goes through new_records_go, which closes at once when nothing
        // was entered and otherwise asks for confirmation.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new_records_go(v);
            }
        });


    /**
     * 语音输入
     */
        //1.创建SpeechRecognizer对象，第二个参数：本地听写时传InitListener
        mIat = SpeechRecognizer.createRecognizer(this, mInitListener);
        //2.创建RecognizerDialog对象
        iatDialog = new RecognizerDialog(this, mInitListener);

        new_records_select_photos.setOnClickListener(this);
        new_records_photograph.setOnClickListener(this);
        new_records_show_hidden_pictures.setOnClickListener(this);

        new_records_quick_reply.setOnClickListener(this);

        new_records_main_suit.setOnClickListener(this);
        new_records_main_suit.setOnFocusChangeListener(this);

        new_records_diagnosis.setOnClickListener(this);
        new_records_diagnosis.setOnFocusChangeListener(this);

        new_records_suggest.setOnClickListener(this);
        new_records_suggest.setOnFocusChangeListener(this);

        new_records_voice.setOnClickListener(this);


        //获取用户信息
        userRecord = (UserRecords) this.getIntent().getSerializableExtra("USER_RECORD");

        //用户ID
        id = (userRecord != null) ? userRecord.getUserId() : this.getIntent().getStringExtra("userId");

        // 进度样式对话框
        pDialog = new SweetAlertDialog(this, 5);

        //获取保存在Application变量
        user = getGarlaliaApplication().getCurrentUser();

        // Bimp.selectedPaths is static, so paths picked on an earlier screen would otherwise carry
        // into this record and its photo count.
        Bimp.clear();

        /**
         * 初始化图片列表适配器
         */
        adapter = new PhotosListAdapter(this);
        // The adapter draws the current Bimp.selectedPaths into the photo strip; onResume calls it
        // again to show newly added paths.
        adapter.fillView(photos);


        // A View keeps a single OnClickListener, so this handler replaces the activity set earlier
        // and is the one the voice button actually runs.
        new_records_voice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The focused field is captured at click time, before the recognizer dialog opens.
                // With no text field focused, setParam is skipped and the result is dropped by the
                // check further down.
                final TextView currentText = getCurrentText();
                if (currentText != null) {
                    setParam();
                }
                // A new listener is installed on each click so that the dictated text goes to the
                // field captured for this click.
                iatDialog.setListener(new RecognizerDialogListener() {
                    @Override
                    public void onResult(RecognizerResult results, boolean isLast) {
                        // onResult may arrive several times per dictation; each piece is parsed
                        // from its JSON and appended in turn.
                        String text = JsonParser.parseIatResult(results.getResultString());
                        //延迟100ms，弹出软键盘
                        mHandler = new Handler();
                        if (currentText != null) {
                            currentText.append(text);
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    InputMethodManager inputManager = (InputMethodManager) currentText.getContext()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.showSoftInput(currentText, 0);
                                }
                            }, 100);

                        }
                    }

                    @Override
                    public void onError(SpeechError speechError) {

                    }
                });
                //3.显示dialog，接收语音输入
                iatDialog.show();
            }
        });

        /**
         * 设置用户基本信息
         */
        UserFriendDao userFriendDao = new UserFriendDao(this);
        //获取用户信息
        UserFriend uf = userFriendDao.getUserFriendById(SysUtils.subStr(id));
        if (uf != null) {
            //返回用户在数据库中的基本信息
            String name = uf.getRealName();
            new_records_name.setText(name);
            String headHttpUrl = uf.getHead();
            // A name-based placeholder is drawn first, and the downloaded head image replaces it
            // only when a URL is stored.
            SysUtils.setImageByLastName(name, new_records_ima);

            if (SysUtils.isNotEmpty(headHttpUrl)) {
                //异步去照片
                BitmapHelper.setAsyncBitmap(this, new_records_ima, headHttpUrl);
            }

            //获取用户性别
            String sex = uf.getSex();
            // Sex code "1" shows the male icon and "2" the female icon; any other value leaves the
            // icon without a background.
            if (sex.equals("1")) {
                new_records_sex.setBackgroundResource(R.drawable.man_sex);
            }
            if (sex.equals("2")) {
                new_records_sex.setBackgroundResource(R.drawable.wuman_sex);
            }
            //获取用户年龄
            String age = "";
            // Age stays blank when no birthday is stored; otherwise SysUtils.calAge derives it.
            if (!TextUtils.isEmpty(uf.getBirthday()))
                age = SysUtils.calAge(uf.getBirthday());
            new_records_age.setText(age);
        }

    }

    /**
     * 文本编辑状态下，隐藏病例图片
     *
     * @param v
     */
    private void textHidePhotos(View v) {
        // Gives the keyboard room by hiding the photo strip; called both when a text field is
        // clicked and when it gains focus.
        photos.setVisibility(View.GONE);
        //显示输入法
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    /**
     * 获取聚焦控件
     *
     * @return
     */
    private TextView getCurrentText() {
        // Returns null when the focused view is not a TextView (for example one of the image
        // buttons) or nothing has focus, and callers must check for that.
        return this.getCurrentFocus() instanceof TextView ? (TextView) this.getCurrentFocus() : null;
    }

    /*
     * 按钮监听器
	 */
    @Override
    public void onClick(View v) {

        // Routes clicks: text fields hide the photos, the picker and camera add paths, the toggle
        // shows or hides the strip, and quick reply opens its screen.
        switch (v.getId()) {
            case R.id.new_records_main_suit:
            case R.id.new_records_diagnosis:
            case R.id.new_records_suggest:
                textHidePhotos(v);
                break;
            case R.id.new_records_select_photos: {
                //显示图片控件
                photos.setVisibility(View.VISIBLE);
                //显示图片选择
                DeviceLayer.getInstance().picture((9 - Bimp.selectedPaths.size()), new DeviceLayerCallback<String[]>() {

                    @Override
                    public void onSuccess(final String[] result) {
                        if (result != null && result.length > 0) {
                            for (final String path : result) {
                                Bimp.selectedPaths.add(path);
                            }
                        }
                    }
                });
                break;
            }
            case R.id.new_records_photograph: {
                //显示并加载图片
                photos.setVisibility(View.VISIBLE);
                DeviceLayer.getInstance().camera(new DeviceLayerCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // The camera path is added only while fewer than nine are held; a tenth
                        // shot is dropped without notice.
                        if (Bimp.selectedPaths.size() < 9) {
                            Bimp.selectedPaths.add(result);
                        }
                    }
                });
                break;
            }
            case R.id.new_records_show_hidden_pictures:

                // The empty-strip notice is shown, but the strip is still toggled below.
                if (Bimp.selectedPaths.size() == 0)
                    Toast.makeText(this, "暂无图片", Toast.LENGTH_SHORT).show();
                // Opening the strip also hides the keyboard using the decor view's window token; a
                // null decor view just skips that step.
                if (photos.getVisibility() == View.GONE) {
                    /**隐藏键盘**/
                    View views = getWindow().peekDecorView();
                    photos.setVisibility(View.VISIBLE);
                    if (views != null) {
                        InputMethodManager inputmanger = (InputMethodManager)
                                getSystemService(INPUT_METHOD_SERVICE);
                        inputmanger.hideSoftInputFromWindow(views.getWindowToken(), 0);
                    }
                } else {
                    photos.setVisibility(View.GONE);
                }

                break;
            case R.id.new_records_quick_reply:
                goQuickReplyActivity();
                break;
            case R.id.new_records_voice:
                setParam();
                iatDialog.setListener(new RecognizerDialogListener() {

                    @Override
                    public void onResult(RecognizerResult results, boolean isLast) {
                        String text = JsonParser.parseIatResult(results.getResultString());
                        new_records_diagnosis.append(text);
                    }

                    @Override
                    public void onError(SpeechError speechError) {

                    }
                });
                //3.显示dialog，接收语音输入
                iatDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * 设置头标题的左侧返回按钮响应事件
     */
    public void new_records_go(View view) {
        // Closes at once only when all three fields are empty and no photo is chosen; any content
        // leads to the save-or-leave dialog.
        if (new_records_main_suit.length() == 0 && new_records_diagnosis.length() == 0
                && new_records_suggest.length() == 0 && Bimp.selectedPaths.size() == 0) {
            finish();
        } else {
            sava_back();
        }
    }

    /**
     * 返回确认对话框
     */
    private void sava_back() {
        // Save here uses saveUserRecordsCourse with a cancelable progress dialog; "继续返回" discards
        // everything and closes.
        new AlertDialog.Builder(this)
                .setTitle("确定要返回吗？")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveUserRecordsCourse();
                    }
                })
                .setNegativeButton("继续返回", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only the first back event is handled, not key repeats, and it is consumed so the
        // activity does not close before the dialog answers.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //按返回键时弹出对话框
            showDialog(APP_EXIT);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Activity calls this only the first time an id is shown and reuses the dialog afterwards, so
     * the empty check runs on the first back press; with no content it closes and returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (new_records_main_suit.length() == 0 && new_records_diagnosis.length() == 0
                && new_records_suggest.length() == 0 && Bimp.selectedPaths.size() == 0) {
            finish();
        } else {
            if (id == APP_EXIT) {
                dialog = new AlertDialog.Builder(this)
                        .setTitle("确定要返回吗？")
                        .setIcon(android.R.drawable.ic_dialog_info)
                          /*
                           * 设置肯定按钮的显示文字及单击侦听器
                           */
                        .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Unlike saveUserRecordsCourse, this save locks the progress
                                // dialog so it cannot be cancelled during the upload.
                                pDialog.setTitleText("正在创建健康档案... ...");
                                pDialog.show();
                                pDialog.setCancelable(false);

                                try {

                                    Map<String, String> map = new HashMap<String, String>();
                                    // The list must be reset before any upload starts, because
                                    // uploadCallBack compares its size with the path count.
                                    imgURLS = new ArrayList<String>();


                                    // The same parameter map is passed to every upload, with only
                                    // the file path changing between calls.
                                    if ((Bimp.selectedPaths != null) && (Bimp.selectedPaths.size() > 0)) {
                                        pDialog.setTitleText("正在上传健康档案图片... ...");
                                        map.put("userId", NewMedicalRecordsActivity.this.id);
                                        map.put("type", "5");
                                        for (int i = 0; i < Bimp.selectedPaths.size(); i++) {
                                            NetAccess.uploadFile("uploadFile.action", Bimp.selectedPaths.get(i), map, uploadCallBack);
                                        }
                                    } else {
                                        // With no photos there is nothing to wait for, so the
                                        // record is posted at once with an empty URL list.
                                        submit();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("继续返回", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create();
            }
        }
        return dialog;
    }

    /**
     * 跳转到快捷回复界面
     */
    public void goQuickReplyActivity() {
        // The reply comes back in onActivityResult under QUICK_REPLAY_REQUEST_CODE.
        Intent intent = new Intent(this, QuickReplyActivity.class);
        startActivityForResult(intent, QUICK_REPLAY_REQUEST_CODE);
    }

    /************************************************************************************/
    /**
     * 解析图片
     */
    public static Bitmap getPicFromBytes(byte[] bytes,
                                         BitmapFactory.Options opts) {
        // Returns null for null bytes; options are used only when given, otherwise the default
        // decode runs.
        if (bytes != null)
            if (opts != null) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            } else {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        return null;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, e.g. 2500 bytes take reads of
     * 1024, 1024 and 452, then closes both streams.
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

    public String getString(String s) {
        String path = null;
        if (s == null)
            return "";
        for (int i = s.length() - 1; i > 0; i--) {
            s.charAt(i);
        }
        return path;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the strip on every resume, because the picker or camera may have added paths to
        // Bimp.selectedPaths while another screen was on top.
        adapter.fillView(photos);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 处理反馈后的操作
        if (resultCode == RESULT_CANCELED) { // 当点击回退按钮时候处理
            return;
        }
        switch (requestCode) {
            case QUICK_REPLAY_REQUEST_CODE:
                // The chosen reply is appended to whichever field has focus on return, and the
                // keyboard is then shown for that field. With no field focused it is dropped.
                if (getCurrentText() != null) {
                    getCurrentText().append(data.getStringExtra(QuickReplyActivity.QUICKREPLY_KEY));
                    DeviceLayer.getInstance().showKeyboard(getCurrentText());
                }
                break;
        }
    }

    /**
     * The menu's finish item starts the same save as the confirm dialog; the event is still passed
     * on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.activity_new_record_finish:
                saveUserRecordsCourse();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bimp.selectedPaths is static, so clearing it here keeps this record's photos from
        // appearing on the next screen that uses it.
        Bimp.clear();
        //清理图片
        if (imgList != null && imgList.size() > 0) {
            // Each bitmap is recycled only if non-null and not yet recycled, then the list is
            // emptied and dropped.
            for (Bitmap b : imgList) {
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }
            imgList.clear();
            imgList = null;
            System.gc();
        }

    }

    /**
     * 保存用户病历信息
     */
    public void saveUserRecordsCourse() {

        // Entry point for saving from the menu and from the toolbar dialog: with photos it starts
        // one upload per path, and submit runs from uploadCallBack after the last one; without
        // photos it submits directly.
        pDialog.setTitleText("正在保存病历中... ...");
        pDialog.show();
        // This progress dialog can be cancelled, but cancelling does not stop uploads already
        // started.
        pDialog.setCancelable(true);
        try {
            Map<String, String> map = new HashMap<String, String>();
            imgURLS = new ArrayList<String>();

            if ((Bimp.selectedPaths != null) && (Bimp.selectedPaths.size() > 0)) {
                pDialog.setTitleText("正在上传病历图片... ...");
                map.put("userId", id);
                map.put("type", "5");
                // All uploads are started without waiting for each other, so their responses may
                // come back in any order.
                for (int i = 0; i < Bimp.selectedPaths.size(); i++) {
                    NetAccess.uploadFile("uploadFile.action", Bimp.selectedPaths.get(i), map, uploadCallBack);
                }
            } else {
                submit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存病历信息
     */

    private void submit() {
        // The progress dialog closes before validation, so it is not shown during the final post
        // or when the empty check stops the save.
        pDialog.dismiss();
        // validate

        String suit = (new_records_main_suit.getText().toString()).trim();
        String diagnosis = (new_records_diagnosis.getText().toString()).trim();
        String suggest = (new_records_suggest.getText().toString()).trim();
        // Nothing is saved when every trimmed field is empty and no photo URL came back; only the
        // notice is shown.
        if (suit.equals("") && diagnosis.equals("") && suggest.equals("") && imgURLS.size() == 0) {
            Toast.makeText(this, "没有保存任何资料，请输入需要文字或上传图片！", Toast.LENGTH_SHORT).show();
        } else {
            Map map = new HashMap();
            // A new record sends an empty recordsId with the patient from id; the edit branch
            // below overwrites both from userRecord.
            map.put("recordsId", "");
            map.put("userId", SysUtils.subStr(id));

            //不为空表示是对病例信息进行修改
            if (userRecord != null) {
                map.put("recordsId", userRecord.getRecordsId());
                map.put("userId", SysUtils.subStr(userRecord.getUserId()));
            }

            // The record is stored under the logged-in user's id, read from the application in
            // initControl.
            map.put("doctorId", user.getUserId());
            map.put("report", suit);
            map.put("diagnosis", diagnosis);
            map.put("suggestion", suggest);
            try {
                // The photo list is sent in the order the upload responses arrived.
                map.put("photo", new JSONArray(imgURLS));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result goes to mRequestCallBack, which closes the screen on success or shows the
            // message on failure.
            NetAccess.post("saveTorecentRecordsCourse.action",
                    map, mRequestCallBack);
        }
    }

      /*****************************************语音输入*************************************************/

    /**
     * 语音输入参数设置
     */
    public void setParam() {
        // 清空参数
        mIat.setParameter("params", null);
        // 设置语言
        mIat.setParameter("language", "zh_cn");
        // 设置语言区域
        mIat.setParameter("accent", "zh_cn");
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter("vad_bos", "4000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter("vad_eos", "1000");
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", "1");
        // 设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory() + "/iflytek/wavaudio.pcm");
    }

    /**
     * 初始化监听器。
     */
    private final InitListener mInitListener = new InitListener() {

        // The init result code is ignored, so a failed recognizer start shows up only when
        // dictation is used.
        @Override
        public void onInit(int i) {

        }
    };

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus on any of the three text fields hides the photo strip, as a click on them
        // does; losing focus does nothing.
        switch (v.getId()) {
            case R.id.new_records_main_suit:
            case R.id.new_records_diagnosis:
            case R.id.new_records_suggest:
                if (hasFocus) {
                    textHidePhotos(v);
                }
                break;
        }
    }

}
