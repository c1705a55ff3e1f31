/*
 * Drives Robolectric for the tests. reset clears static state and files before a test, startMain
 * and main build the activities with the download service bound, and waitFor spins the main looper
 * while background threads work. nextStarted, titles, popup and returnResult read back what the
 * app did, and every wait fails after ten seconds with an AssertionError.
 */
package com.garrorel.bookreader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garrorel.bookreader.activity.BaseActivity;
import com.garrorel.bookreader.activity.SplashActivity;
import com.garrorel.bookreader.app.Dependence;
import com.garrorel.bookreader.book.data.BookShortInfo;
import com.garrorel.bookreader.catalog.Catalog;
import com.garrorel.bookreader.managers.BitmapManager;
import com.garrorel.bookreader.net.DownloadService;
import com.garrorel.bookreader.utils.FileUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.robotmedia.billing.BillingController;

import org.lorlelor.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays the phone's part for the tests: starts the app from its splash screen, starts the
 * activities it asks for, and runs what its threads post to the main thread.
 */
public class Host {

    /**
     * Forgets what an earlier test left: the catalogue singleton, the store's transactions, the
     * saved catalogue, the books and covers on the card, and the cached book infos and covers.
     */
    public static void reset() throws Exception {
        forgetCatalogue();
        // transactions is a static list in BillingController; clearing it in place drops orders
        // that an earlier test added.
        Field transactions = BillingController.class.getDeclaredField("transactions");
        transactions.setAccessible(true);
        ((List<?>) transactions.get(null)).clear();
        // Removes the saved catalogue files and the books and covers entries under FILES_BASE_DIR.
        for (String name : new String[]{"catalog.xml", "user_items.xml", "last.zip", "books", "covers"})
            FileUtils.deleteFile(Dependence.FILES_BASE_DIR + name);
        FileUtils.checkDir(Dependence.BOOKS_BASE_DIR + "book");
        FileUtils.checkDir(Dependence.COVERS_BASE_DIR + "cover");
        // Both caches are reached through static methods, so they outlive any single activity.
        BookShortInfo.clearCache();
        BitmapManager.clear();
        // A phone's card has room; Robolectric's reports none until told.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /** Drops the catalogue singleton, as a new start of the app does. */
    public static void forgetCatalogue() throws Exception {
        // Reflection sets the instance field to null; set takes null as its target because the
        // field is static.
        Field instance = Catalog.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Idling the main looper for 20 ms runs posted messages and any delayed ones that fall
            // due; the sleep then gives worker threads real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // One more idle runs what was posted in the same step that made the condition true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The intent that the activity started next, waited for. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda hand out the intent; getNextStartedActivity removes
        // it from the shadow's queue, so each call returns a later start.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The content of the popup that the app showed last. */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The titles that a list or grid of the app shows, as its adapter draws them. */
    public static List<String> titles(AdapterView<?> view) {
        // Each row is built fresh with a null convertView, so titles come from the adapter even
        // for rows the view hasn't laid out; every row must hold a TextView with id tvTitle.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            titles.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.tvTitle)).getText().toString());
        return titles;
    }

    /**
     * Finishes an activity that the caller started for a result and hands its result back, as
     * Android does.
     */
    public static void returnResult(Activity caller, Intent started, Activity finished) {
        // A result is read only from an activity that has called finish, since Android delivers
        // results only then.
        assertTrue(finished.isFinishing());
        // receiveResult calls the caller's onActivityResult with the request code of the started
        // intent.
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Starts the app as a launcher does and follows it from the splash to the main screen. */
    public static BaseActivity startMain() throws InterruptedException {
        // setup runs create, start and resume, so the splash begins its work; its next activity
        // may come later from a thread or a delayed post, which nextStarted waits for.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = nextStarted(splash);
        assertNotNull(main);
        return main(main);
    }

    /** Opens the main screen for the intent, with the DownloadService bound as Android binds it. */
    public static BaseActivity main(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service, and registering its binder makes the activity's
        // bindService connect to this instance.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(null));
        // A new activity is built on each call, while the static catalogue singleton carries over
        // between calls.
        return Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
    }
}
