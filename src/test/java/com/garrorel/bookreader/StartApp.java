/*
 * Runs the app start as one Robolectric test: the server stays up only for the test and is stopped
 * in finally. Host.nextStarted takes the activity the splash asked for, Host.main turns it into
 * the main screen, and save draws each screen into a PNG.
 */
package com.garrorel.bookreader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.garrorel.bookreader.activity.BaseActivity;
import com.garrorel.bookreader.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import bookserver.BookServer;

/**
 * Starts the app as a phone would, not a test: the book server stand-in comes up, SplashActivity
 * is launched, and each activity the app asks for is started in turn, the splash and then the main
 * screen. A PNG of each screen is saved under target/screens/. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BookServer server = new BookServer(BookServer.PORT, BookServer.FILES);
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            save(splash, "splash");
            BaseActivity main = Host.main(Host.nextStarted(splash));
            Host.waitFor(() -> true);
            save(main, "main");
        } finally {
            server.stop();
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        // Idling the main looper first runs pending layout and posted work, so the drawing shows
        // the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size, which must be non-zero for createBitmap
        // to succeed.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file);
    }
}
