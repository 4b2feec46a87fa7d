package com.garlalia.medical.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Opens the screens the app starts, as Android would, and reads their texts. */
public final class Screens {

    private Screens() {
    }

    /** Creates, starts and resumes the screen an intent names. */
    public static <T extends Activity> T build(Intent intent) {
        return Robolectric.buildActivity(Screens.<T>screenClass(intent), intent).setup().get();
    }

    /** The screen started last (by `from` or any other: the app keeps one list). */
    public static <T extends Activity> T next(Activity from) {
        return build(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> Class<T> screenClass(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of a TextView in a screen, a dialog or a view. */
    public static String text(Object screen, int id) {
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id)
                : screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Types into the InputTextDialog shown last and confirms. */
    public static void answerInputDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dialog_input_text_content)).setText(text);
        dialog.findViewById(R.id.dialog_input_text_ok).performClick();
    }

    /** Types into the dictation dialog shown last (the speech stand-in takes the words typed) and confirms. */
    public static AlertDialog answerVoiceDialog(String text) {
        AlertDialog voice = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) voice.findViewById(android.R.id.edit)).setText(text);
        voice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return voice;
    }
}
