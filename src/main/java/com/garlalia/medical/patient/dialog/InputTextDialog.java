/*
 * Shows a dialog with a text field whose trimmed length is checked on every edit against optional
 * minimum and maximum limits. The check updates a hint label and enables or disables the OK
 * button. On OK, the trimmed text is sent to the given Handler as Message.obj, but only if it
 * differs from the initial value; either button closes the dialog. Call show() to display it.
 */
package com.garlalia.medical.patient.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalia.medical.patient.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 输入信息的对话框类
 *
 */
public class InputTextDialog implements View.OnClickListener {


    @ViewInject(R.id.dialog_input_text_title)
    protected TextView title;//标题

    @ViewInject(R.id.dialog_input_text_cancel)
    protected Button cancel;//取消按钮
    @ViewInject(R.id.dialog_input_text_ok)
    protected Button ok;//确定按钮

    @ViewInject(R.id.dialog_input_text_content)
    protected TextView content;//输入的内容
    @ViewInject(R.id.dialog_input_text_length_hint)
    protected TextView lengthHint;//输入内容限制的字符数目
    private Handler handler;
    private Context context;

    /**
     * A limit of 0 turns off the check on that side.
     */
    private int maxLength = 0;

    private int minLength = 0;

    private String oldContent;

    private TextWatcher lengthWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // With no limits set, the hint is never updated and OK keeps its current enabled
            // state.
            if (maxLength == 0 && minLength == 0) return;
            // Measures the trimmed text. For example, with maxLength 10, "  hello world  " trims
            // to 11 characters, so the hint shows "内容超出11/10" and OK is disabled.
            int length = content.getText().toString().trim().length();// 输入框中的字数
            if (maxLength > 0 && length > maxLength) {
                lengthHint.setText(String.format("内容超出%d/%d", length, maxLength));
                lengthHint.setTextColor(context.getResources().getColor(R.color.red));
                ok.setEnabled(false);
            } else if (minLength > 0 && length < minLength) {
                lengthHint.setText(String.format("内容必须大于%d", minLength));
                lengthHint.setTextColor(context.getResources().getColor(R.color.red));
                ok.setEnabled(false);
            } else {
                lengthHint.setText(String.format("%d/%d", length, maxLength));
                lengthHint.setTextColor(context.getResources().getColor(R.color.row_title_color));
                ok.setEnabled(true);
            }
        }
    };

    /**
     * 创建InputTextDialog
     *
     * @param context  上下文
     * @param title
     * @param oldValue 默认值
     * @param maxLength
     * @param handler  确定后执行的操作
     */
    public InputTextDialog(Context context, String title, String oldValue, int maxLength, Handler handler) {
        // Delegates with minLength 0, so only the maximum is enforced.
        this(context,title,oldValue,0,maxLength,handler);
    }

    /**
     * 创建InputTextDialog
     *
     * @param context  上下文
     * @param title 标题
     * @param oldValue 默认值
     * @param minLength
     * @param maxLength
     * @param handler  确定后执行的操作
     */
    public InputTextDialog(Context context, String title, String oldValue, int minLength, int maxLength, Handler handler) {
        this.maxLength = maxLength;
        this.minLength = minLength;
        this.context = context;
        this.handler = handler;
        dialog = new Dialog(context, R.style.NoBorderDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_input_text);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // Injection fills the @ViewInject fields. It must happen before the listener and click
        // setup below, because those fields are null until then.
        ViewUtils.inject(this, dialog.getWindow().getDecorView()); //注入view

        // The watcher is attached before setText(oldValue), so the initial text is validated right
        // away and the hint and OK state match it.
        content.addTextChangedListener(lengthWatcher);
        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);

        oldContent = oldValue;
        content.setText(oldValue);
        this.title.setText(title);
    }

    /**
     * 创建InputTextDialog
     * @param context 上下文
     * @param title 标题
     * @param oldValue
     * @param handler 确定后执行的操作
     */
    public InputTextDialog(Context context, String title, String oldValue, Handler handler) {
        // Delegates with maxLength 0, so no length checks apply.
        this(context, title, oldValue, 0, handler);
    }

    /**
     * 响应点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_input_text_cancel:
                dialog.dismiss();
                break;
            case R.id.dialog_input_text_ok:
                // Compares against the untrimmed initial value. For example, with an initial value
                // of "abc", typing "abc " trims to "abc", so no message is sent. With a null
                // handler, OK only closes the dialog.
                if (!TextUtils.equals(oldContent, content.getText().toString().trim()) && null != handler) //修改
                {
                    Message msg = handler.obtainMessage();
                    msg.obj = content.getText().toString().trim();
                    handler.sendMessage(msg);
                }
                dialog.dismiss();
                break;
        }
    }

    /**
     * Assigned in the constructor, so the dialog exists before show or onClick can run.
     */
    private Dialog dialog;

    /**
     * 显示对话框
     */
    public void show() {
        // Asks for the soft keyboard to be shown when the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

}
