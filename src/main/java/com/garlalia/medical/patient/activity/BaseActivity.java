/*
 * Base class for the app's activities that runs a fixed setup sequence in onCreate. It installs a
 * custom inflater factory, sets the subclass's layout, replaces typefaces, injects views and
 * configures an optional toolbar, and only then calls the subclass's initControl. Subclasses
 * supply getLayoutId and initControl and may override getOptionMenuId, onKeyboardShow and
 * onKeyboardHide. A global layout listener on the content view detects the soft keyboard and
 * reports it through those hooks and through local broadcasts. Start and stop go to TestinAgent,
 * resume and pause go to JPush, portrait is forced on resume, and the back key and the toolbar
 * navigation button both end in finish.
 */
package com.garlalia.medical.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.utils.BaishengInflaterFactory;
import com.garlalia.medical.patient.utils.Until;
import com.lidroid.xutils.ViewUtils;
import com.lovebugs.sweetalert.SweetAlertDialog;
import com.testin.agent.TestinAgent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class BaseActivity extends ActionBarActivity {

    /**
     * Set by configToolbar from R.id.toolbar and R.id.toolbar_title. Either stays null when the
     * layout lacks that view, so subclasses must check before using them.
     */
    protected Toolbar toolbar;
    protected TextView toolbarTitle;
    /**
     * Created at the end of onCreate and removed from the same view tree observer in onDestroy.
     */
    private KeyboardLayoutListener keyboardLayoutListener;

    @Override
    protected void onStart() {
        super.onStart();
        TestinAgent.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TestinAgent.onStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The opening transition is set here and the matching closing one in finish.
        overridePendingTransition(R.anim.activity_start_fade_in, R.anim.activity_start_fade_out);
        // Must run before setContentView so that the replaced factories see every view inflated
        // from the layout.
        buildLayoutFlater();

        // A non-positive id skips setContentView, and the findViewById calls below then work on
        // whatever content the window already has.
        int layoutId = getLayoutId();
        if (layoutId > 0) {
            setContentView(layoutId);
        }

        // Typeface replacement and ViewUtils injection run only after the layout exists, so
        // ViewInject fields such as BrowserActivity's WebView are filled before initControl uses
        // them.
        Until.typefaceReplacer(findViewById(android.R.id.content));
        ViewUtils.inject(this);

        // The toolbar is set up before initControl, so a subclass calling setTitle there reaches
        // toolbarTitle through onTitleChanged.
        configToolbar();

        initControl();

        setOverflowShowingAlways();
        // Registration here is paired with delActivity in finish, not in onDestroy, so an activity
        // destroyed without finish being called is never passed to delActivity.
        ActivityManager.addActivity(this);

        keyboardLayoutListener = new KeyboardLayoutListener();
        findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    /**
     * When the layout has a toolbar, it becomes the support action bar with an up button. A
     * separate title TextView, if present, replaces the hidden built-in title and starts with the
     * activity title. A navigation tap finishes the activity instead of navigating up.
     */
    private void configToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (toolbarTitle != null) {
                toolbarTitle.setTypeface(MedicalApp.getInstance().getCustomFont());
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                toolbarTitle.setText(getTitle());
            }
            //设置导航图标
            toolbar.setNavigationIcon(R.drawable.left_back);
            //设置左导航按钮点击事件
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }


    // Swaps the inflater's factories for a BaishengInflaterFactory via reflection
    private void buildLayoutFlater() {

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The instanceof check keeps a repeated call from wrapping a BaishengInflaterFactory that
        // is already installed. The previous factories are handed to the new factory's
        // constructor.
        final LayoutInflater.Factory f1 = inflater.getFactory();
        final LayoutInflater.Factory2 f2 = inflater.getFactory2();
        if (!(f1 instanceof BaishengInflaterFactory)) {
            BaishengInflaterFactory layoutFactory = new BaishengInflaterFactory(f1, f2);
            // LayoutInflater accepts a factory only once, guarded by mFactorySet, so both factory
            // fields are cleared and the flag is reset before each setter. If a field is missing
            // or inaccessible, the exception is swallowed and the inflater keeps whatever the
            // earlier steps left.
            try {
                Field field = LayoutInflater.class.getDeclaredField("mFactory");
                field.setAccessible(true);
                field.set(inflater, null);

                field = LayoutInflater.class.getDeclaredField("mFactory2");
                field.setAccessible(true);
                field.set(inflater, null);

                field = LayoutInflater.class.getDeclaredField("mFactorySet");
                field.setAccessible(true);
                field.setBoolean(inflater, false);
                inflater.setFactory(layoutFactory);
                // setFactory has just set mFactorySet again, so the flag must be reset once more
                // or setFactory2 would be refused.
                field.setBoolean(inflater, false);
                inflater.setFactory2(layoutFactory);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            }
        }
    }



    /**
     * Clearing ViewConfiguration's private static sHasPermanentMenuKey makes the framework report
     * no hardware menu key, so the action bar shows its overflow button on every device. On
     * failure, a stack trace is printed and the flag is left as it was.
     */
    private void setOverflowShowingAlways() {
        ViewConfiguration config = ViewConfiguration.get(this);
        try {
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);

        // toolbarTitle is null until configToolbar has run, and for layouts without a title view,
        // so only the superclass handles the title in those cases.
        if (toolbarTitle != null) {
            // A null or empty title hides the title view. A non-empty title sets the text and shows
            // the view again.
            if (TextUtils.equals(title, "") || TextUtils.equals(title, null)) {
                toolbarTitle.setVisibility(View.GONE);
            } else {
                toolbarTitle.setText(title);
                toolbarTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A positive id from getOptionMenuId is inflated and the menu is shown. Otherwise the
     * superclass decides.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean flag = false;
        int menuId = getOptionMenuId();
        if(menuId > 0){
            getMenuInflater().inflate(menuId, menu);
            flag = true;
        }else {
            flag = super.onCreateOptionsMenu(menu);
        }

        return flag;
    }

    /**
     * The default of -1 means no menu. Subclasses return a menu resource id to get one.
     */
    public int getOptionMenuId(){
        return -1;
    }

    public MedicalApp getGarlaliaApplication() {
        return (MedicalApp)getApplication();
    }

    /**
     * Built with dialog type 1, while showTips uses the constructor without a type. Both dialogs
     * close on back or on a touch outside.
     */
    public void showErrorAlertDialog(String text) {
        SweetAlertDialog sd = new SweetAlertDialog(this, 1);
        sd.setCancelable(true);
        sd.setCanceledOnTouchOutside(true);
        sd.setTitleText(text);
        sd.show();
    }

    public void showTips(String text) {
        SweetAlertDialog sd = new SweetAlertDialog(this);
        sd.setCancelable(true);
        sd.setCanceledOnTouchOutside(true);
        sd.setTitleText(text);
        sd.show();
    }

    @Override
    protected void onResume() {

        // The check avoids calling setRequestedOrientation again when portrait is already
        // requested. It runs before super.onResume.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onResume();

        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        JPushInterface.onPause(this);

    }

    @Override
    public void finish() {
        // The back key and the toolbar navigation button both come here, so unregistering from
        // ActivityManager and the closing animation happen on either path.
        super.finish();

        ActivityManager.delActivity(this);
        overridePendingTransition(R.anim.activity_finish_fade_in, R.anim.activity_finish_fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Mirrors the registration in onCreate. removeGlobalOnLayoutListener is the older name of
        // removeOnGlobalLayoutListener.
        findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
    }

    /**
     * Walks every network from getAllNetworkInfo and returns true at the first one whose type name
     * equals "WIFI" exactly and which is connected. A missing service or a null array gives false.
     */
    public boolean isWiFiActive() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // For the action bar menu, the hidden setOptionalIconsVisible method is invoked by
        // reflection so that overflow items show their icons. The class is matched by simple name,
        // ignoring case. Other menu classes, or a reflection failure, leave the menu as it was
        // before the superclass handles it.
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equalsIgnoreCase("menubuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", boolean.class);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    // Detects the soft keyboard by comparing the decor view height with the content height
    private class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private View root, content;
        private int statusBarHeight;
        private LocalBroadcastManager broadcastManager;
        /**
         * Runs during onCreate. The status bar height comes from the platform dimen when it
         * exists, or else from the top of the decor view's visible frame at that moment.
         */
        public KeyboardLayoutListener() {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                    "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            } else {
                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                statusBarHeight = frame.top;
            }

            root = getWindow().getDecorView();
            content = root.findViewById(android.R.id.content);
            broadcastManager = LocalBroadcastManager.getInstance(BaseActivity.this);
        }
        @Override
        public void onGlobalLayout() {
            // Example: a 1920 px decor view with a 75 px status bar. With no keyboard, content is
            // 1845 and the difference of 75 means hide. If the window resizes for an 800 px
            // keyboard, content is 1045 and the difference of 875 is reported as the keyboard
            // height.
            int heightDiff = root.getHeight() - content.getHeight();
            // No previous state is kept, so every layout pass fires a hide or show call and a
            // broadcast, not only the changes. The hide action is spelled with an upper-case K and
            // the show action with a lower-case k, and receivers must match each exactly.
            if (heightDiff <= statusBarHeight) {
                onKeyboardHide();

                broadcastManager.sendBroadcast(new Intent("KeyboardWillHide"));
            }else {
                onKeyboardShow(heightDiff);
                Intent intent = new Intent("keyboardWillShow");
                intent.putExtra("keyboardHeight", heightDiff);
                broadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Called on each layout pass where the keyboard is judged open, with the height difference in
     * pixels. It does nothing by default.
     */
    protected void onKeyboardShow(int keyboardHeight) {

    }

    protected void onKeyboardHide() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean flag = false;
        // The back key always finishes directly and consumes the event, bypassing the superclass's
        // back handling. Other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    /**
     * Return a positive layout resource id, or a non-positive value to skip setContentView.
     */
    public abstract int getLayoutId();

    /**
     * Called once from onCreate, after layout inflation, view injection and toolbar setup.
     */
    public abstract void initControl();
}
