/*
 * Starts the server through TestApp, builds Login with setup so it is created, started and
 * resumed, and idles the main looper so work posted during startup runs. It then walks the
 * window's view tree to print every visible text. Next it draws the decor view into a bitmap and
 * saves it. Finally it reports the latest alert dialog if one is still showing.
 */
package cz.dordatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import cz.dordatra.activity.Login;

/**
 * The start command (mvn test -Dtest=LaunchApp): starts the stand-in vehicle server and launches
 * the launcher activity Login under Robolectric, prints the texts its screen shows and writes a
 * screenshot to target/login.png. Not a test: plain mvn test skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        TestApp.startServer();
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        // Runs work posted to the main looper during startup, such as showing dialogs, before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = login.getWindow().getDecorView();
        System.out.println("== " + login.getTitle());
        print(root);
        // The bitmap takes the decor view's laid-out size; drawing into it relies on the NATIVE
        // graphics mode set above.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/login.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/login.png");
        // For example, the changelog dialog Login shows when no version is stored yet.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        }
    }

    private static void print(View view) {
        // Only text views that are shown are printed; an empty one prints its hint in brackets.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        // Depth-first recursion over every child, so nested layouts are printed in order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
