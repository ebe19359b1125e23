package com.alrenia.rxdrone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app under Robolectric as the phone would. It launches the launcher intent,
 * plays the system's part (hands the splash screen over, starts the activities the app asks for),
 * taps the views named in -Dstart.taps (comma separated view id names; "name:N" taps the N-th link
 * inside that text view) in order, and after each step prints the activity and writes a PNG of the
 * screen (the dialog on top, if one shows) under target/screens/.
 * Run: mvn -q test -Dtest=AppStart -Dstart.taps=agreement_checkbox,tv_agree
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static final File SCREENS = new File("target/screens");

    Activity current;
    int step;

    @Test
    public void start() throws Exception {
        SCREENS.mkdirs();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch(launcher);
        settle();
        snap("start");
        String taps = System.getProperty("start.taps", "");
        for (String tap : taps.split(",")) {
            if (!tap.trim().isEmpty()) {
                tap(tap.trim());
                settle();
                snap(tap.trim());
            }
        }
    }

    void launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper, hands over the splash screen and follows started activities. */
    void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            handOverSplashScreen();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                launch(next);
            } else if (i > 3) {
                return;
            }
        }
    }

    /** What the system does on API 31+: gives the activity its splash view, which calls the exit listener. */
    void handOverSplashScreen() throws Exception {
        SplashScreen splashScreen = current.getSplashScreen();
        Field field = splashScreen.getClass().getDeclaredField("mExitAnimationListener");
        field.setAccessible(true);
        SplashScreen.OnExitAnimationListener listener = (SplashScreen.OnExitAnimationListener) field.get(splashScreen);
        if (listener != null) {
            field.set(splashScreen, null);
            listener.onSplashScreenExit(new SplashScreenView.Builder(current).build());
        }
    }

    void tap(String name) {
        String[] parts = name.split(":");
        int id = current.getResources().getIdentifier(parts[0], "id", current.getPackageName());
        View root = top();
        View view = root.findViewById(id);
        if (view == null) {
            view = current.findViewById(id);
        }
        if (view == null) {
            throw new AssertionError("no view " + name + " on " + current.getClass().getSimpleName());
        }
        if (parts.length > 1) {
            Spanned text = (Spanned) ((TextView) view).getText();
            ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
            spans[Integer.parseInt(parts[1]) - 1].onClick(view);
        } else {
            view.performClick();
        }
    }

    View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return current.getWindow().getDecorView();
    }

    void snap(String what) throws Exception {
        View view = top();
        String name = String.format("%02d-%s-%s.png", step++, current.getClass().getSimpleName(), what.replace(':', '_'));
        System.out.println("step " + (step - 1) + " (" + what + "): " + current.getClass().getName()
                + (view != current.getWindow().getDecorView() ? " with dialog" : "") + " -> target/screens/" + name);
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
