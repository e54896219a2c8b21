/*
 * Builds DemoActivity and waits for the first-login check. It then prints the loaded URL and
 * whether the server-address dialog shows, and renders the screen to target/start.png. Native
 * graphics mode lets the views draw into a real bitmap. The dialog has its own window, so it is
 * drawn on top separately.
 */
package com.taltetro.mshkeeper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the host's part for DemoActivity (README: mvn -B test -Dtest=StartApp). Not in
 * the normal test run, as its name ends in neither Test nor Tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        // The first-login check answers within its 3 s; only a failed one shows the dialog.
        for (int i = 0; i < 40 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Loaded URL: " + shadowOf((WebView) activity.findViewById(R.id.activity_web_view)).getLastLoadedUrl());
        System.out.println("Server-address dialog showing: " + (dialog != null && dialog.isShowing()));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // Centres the dialog on the screen; for example, a 300 wide dialog on a 1080 wide
            // screen starts at x (1080-300)/2 = 390.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // FileOutputStream creates no folders, so this relies on target existing, as it does in a
        // Maven build.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }
}
