/*
 * Drives the app under Robolectric from its launcher screen through a first run. It starts the
 * stub server, builds SplashActivity, and runs three seconds of main-looper time so the splash can
 * start its successor. It then swipes the guide left until a screen is started and treats that
 * screen as the login screen. Each screen reached goes through show, which lays the window out at
 * a fixed 480 by 800 pixels, draws it into a bitmap, prints the texts that collect finds on screen
 * and saves the bitmap as a PNG.
 */
package com.garlalia.medical.patient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlalia.medical.patient.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static com.garlalia.medical.patient.Screens.next;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app under Robolectric as its host, beside the server stand-in,
 * from the launcher SplashActivity through the screens a first run reaches without a user (splash, guide,
 * login). Prints each screen's title and texts and writes a PNG of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void run() throws Exception {
        // The server address and the app's server settings must be in place before the splash
        // makes any request.
        System.out.println("server stand-in at " + StubServer.start());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "splash");
        // Advances the main looper's clock so tasks the splash posted with a delay run; without it
        // no next screen is started and next has no intent to build.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Activity startup = next(splash);
        show(startup, "guide");
        Activity login = null;
        // At most nine swipes are tried; the loop ends as soon as a swipe starts a screen.
        for (int page = 1; login == null && page < 10; page++) {
            Guide.swipeLeft(startup);
            // peek leaves the intent in the started list, so next can still take it and build that
            // screen.
            Intent started = shadowOf(startup).peekNextStartedActivity();
            if (started != null) {
                login = next(startup);
            } else {
                show(startup, "guide-" + page);
            }
        }
        show(login, "login");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to 480 by 800 whatever its content wants, matching
        // the bitmap size and the window bounds that collect tests against.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        StringBuilder texts = new StringBuilder();
        collect((ViewGroup) root, root, texts);
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"" + texts);
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   wrote target/screens/" + name + ".png");
    }

    private static void collect(ViewGroup root, View view, StringBuilder texts) {
        // The rect starts in the view's own scrolled coordinates and is mapped into the decor
        // view's, so it can be compared with the 0..480 by 0..800 window.
        Rect bounds = new Rect(view.getScrollX(), view.getScrollY(), view.getScrollX() + view.getWidth(), view.getScrollY() + view.getHeight());
        root.offsetDescendantRectToMyCoords(view, bounds);
        // A hidden or off-window view is skipped together with its whole subtree, so guide pages
        // scrolled out of the window add no texts.
        if (view.getVisibility() != View.VISIBLE || !bounds.intersect(0, 0, 480, 800)) {
            return;
        }
        // Empty TextViews add no line to the output.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(root, ((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
