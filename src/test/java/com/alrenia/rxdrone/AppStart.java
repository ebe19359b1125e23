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
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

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
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class AppStart {

    static final File SCREENS = new File("target/screens");

    Activity current;
    int step;
    /** Only the start itself prints its steps and writes screens; tests use the rest of it. */
    boolean record;

    @Test
    public void start() throws Exception {
        SCREENS.mkdirs();
        record = true;
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch(launcher);
        settle();
        snap("start");
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                tap(tap.trim());
                settle();
                snap(tap.trim());
            }
        }
    }

    void launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // Robolectric's own SplashScreen (RoboSplashScreen) drops the exit listener: give the activity the platform's.
        ReflectionHelpers.setField(shadowOf(controller.get()), "splashScreen", new SplashScreen.SplashScreenImpl(controller.get()));
        current = controller.setup().get();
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

    /** What the system does on API 31+ once the activity has drawn: hands it a splash view, which calls its exit listener. */
    void handOverSplashScreen() throws Exception {
        SplashScreen.SplashScreenManagerGlobal global = SplashScreen.SplashScreenManagerGlobal.getInstance();
        if (global.containsExitListener(current.getActivityToken())) {
            snap("splash");
            SplashScreen splashScreen = current.getSplashScreen();
            global.handOverSplashScreenView(current.getActivityToken(), new SplashScreenView.Builder(current).build());
            splashScreen.clearOnExitAnimationListener();
        }
    }

    void tap(String name) {
        String[] parts = name.split(":");
        int id = current.getResources().getIdentifier(parts[0], "id", current.getPackageName());
        View view = top().findViewById(id);
        if (view == null) {
            view = current.findViewById(id);
        }
        if (view == null) {
            throw new AssertionError("no view " + name + " on " + current.getClass().getSimpleName());
        }
        if (parts.length > 1) {
            Spanned text = (Spanned) ((TextView) view).getText();
            text.getSpans(0, text.length(), ClickableSpan.class)[Integer.parseInt(parts[1]) - 1].onClick(view);
        } else {
            view.performClick();
        }
    }

    /** The decor view of the last shown dialog that still shows, else of the current activity. */
    View top() {
        View top = current.getWindow().getDecorView();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog.getWindow().getDecorView();
            }
        }
        return top;
    }

    void snap(String what) throws Exception {
        if (!record) {
            return;
        }
        View view = top();
        String name = String.format("%02d-%s-%s.png", step++, current.getClass().getSimpleName(), what.replace(':', '_'));
        System.out.println("step " + (step - 1) + " (" + what + "): " + current.getClass().getName()
                + (view != current.getWindow().getDecorView() ? " with dialog" : "") + " -> target/screens/" + name);
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // State animations (a CheckBox's tick) do not advance under Robolectric: draw their end state.
        view.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
