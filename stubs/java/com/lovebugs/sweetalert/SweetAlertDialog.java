// A stand-in for the lovebugs sweet-alert dialog (com.lovebugs.sweetalert): called members only.
package com.lovebugs.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * An alert with a title, an optional content text and confirm/cancel buttons; the progress type
 * (5) shows a spinner and no buttons. Views carry the ids android.R.id.title, message, button1
 * (confirm) and button2 (cancel).
 */
public class SweetAlertDialog extends Dialog {
    public static final int WARNING_TYPE = 3;
    private static final int PROGRESS_TYPE = 5;

    private final TextView title;
    private final TextView content;
    private final Button confirm;
    private final Button cancel;
    private OnSweetClickListener confirmListener;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    public SweetAlertDialog(Context context) {
        this(context, 0);
    }

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(40, 40, 40, 40);
        if (alertType == PROGRESS_TYPE) {
            root.addView(new ProgressBar(context));
        }
        title = text(root, android.R.id.title);
        content = text(root, android.R.id.message);
        content.setVisibility(View.GONE);
        LinearLayout buttons = new LinearLayout(context);
        root.addView(buttons);
        cancel = new Button(context);
        cancel.setId(android.R.id.button2);
        cancel.setVisibility(View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        buttons.addView(cancel);
        confirm = new Button(context);
        confirm.setId(android.R.id.button1);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onClick(SweetAlertDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        buttons.addView(confirm);
        buttons.setVisibility(alertType == PROGRESS_TYPE ? View.GONE : View.VISIBLE);
        setContentView(root);
    }

    private static TextView text(LinearLayout root, int id) {
        TextView tv = new TextView(root.getContext());
        tv.setId(id);
        tv.setGravity(Gravity.CENTER);
        root.addView(tv);
        return tv;
    }

    public SweetAlertDialog setTitleText(String text) {
        title.setText(text);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        return showText(content, text);
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirm.setText(text);
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        return showText(cancel, text);
    }

    /** sets the text; a null text hides the view */
    private SweetAlertDialog showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }
}
