/*
 * Builds a full-screen borderless dialog that shows one of two inflated layouts and swaps between
 * them with card-flip animations. The constructor inflates both sides and attaches only the A
 * side. It loads four animator sets and chains each "out" set to a view swap and then the matching
 * "in" set. All four animate the dialog window's decor view. flip plays A to B, flipBack plays B
 * to A, and tapping the base layout dismisses the dialog, which cancels the animations.
 */
package com.garlalia.medical.patient.utils;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garlalia.medical.patient.R;

public class FlipDialog {

    private Context context;
    private Dialog dialog;
    private LinearLayout baseLayout;
    private View aSide;
    private View bSide;
    private AnimatorSet leftInAnim, leftOutAnim;
    private AnimatorSet rightInAnim, rightOutAnim;

    private Dialog getDialog() {

        // The local dialog shadows the field; the click listener below closes this local instance,
        // which the constructor then stores in the field.
        final Dialog dialog = new Dialog(context, R.style.NoBorderDialogTheme);
        //去掉dialog的标题
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(baseLayout);
        //设置Dialog的大小为全屏
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        //设置显示的位置
        dialog.getWindow().setGravity(Gravity.CENTER);
        //设置可以取消
        dialog.setCancelable(true);

        //调用dismiss时候调用
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {
                // Cancels all four sets so a flip still running when the dialog closes does not
                // keep animating the view.
                leftInAnim.cancel();
                leftOutAnim.cancel();
                rightInAnim.cancel();
                rightOutAnim.cancel();
            }
        });

        baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Targets are bound after setContentView, so each flip rotates the whole window rather
        // than a single side view.
        bindAnimTarget(dialog);

        return dialog;
    }

    private void bindAnimTarget(Dialog d){
        leftInAnim.setTarget(d.getWindow().getDecorView());
        leftOutAnim.setTarget(d.getWindow().getDecorView());
        rightInAnim.setTarget(d.getWindow().getDecorView());
        rightOutAnim.setTarget(d.getWindow().getDecorView());
    }

    public FlipDialog(Context context, int aSideId, int bSideId) {

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        baseLayout = (LinearLayout) inflater.inflate(R.layout.flip_dialog_layout, null);

        aSide = inflater.inflate(aSideId, null);
        baseLayout.addView(aSide);
        // The B side is inflated now but is attached only at the middle of the first flip.
        bSide = inflater.inflate(bSideId, null);

        leftInAnim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.anim.flip_left_in);
        leftOutAnim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.anim.flip_left_out);
        rightInAnim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.anim.flip_right_in);
        rightOutAnim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.anim.flip_right_out);

        leftOutAnim.addListener(new DefaultAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The swap happens where the out animation ends. For example, on flip the A view
                // is removed at the end of leftOut, B is added, and leftIn turns it back into
                // view.
                baseLayout.removeView(aSide);
                baseLayout.addView(bSide);
                leftInAnim.start();
            }
        });
        rightOutAnim.addListener(new DefaultAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                baseLayout.removeView(bSide);
                baseLayout.addView(aSide);
                rightInAnim.start();
            }
        });

        // Must run after the animators are loaded, because getDialog binds them to the window and
        // the dismiss listener cancels them.
        this.dialog = getDialog();
    }

    /**
     * No-op listener, so the two flip listeners override only onAnimationEnd.
     */
    class DefaultAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    public View findViewById(int id){
        // Searches the A side first, so an id present in both layouts returns the A view. Both
        // sides are searched even when detached, so views can be set up before flipping.
        View result = aSide.findViewById(id);
        if(result == null){
            result = bSide.findViewById(id);
        }

        return result;
    }

    public void show(){
        dialog.show();
    }

    // 翻一次
    public void flip(){

        leftOutAnim.start();
    }

    // 翻回来
    public void flipBack(){
        rightOutAnim.start();
    }
}
