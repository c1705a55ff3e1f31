/*
 * Shows a splash screen for at least showTime milliseconds while a background thread touches the
 * Catalog singleton. Each of the two tasks sets its own flag and calls showMain, and only the call
 * that finds both flags set opens BaseActivity. onCreate also sets up crash reporting and, when a
 * push app id is configured, registers or unregisters push messages according to the
 * "reciveUpdates" preference.
 */
package com.garrorel.bookreader.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.arellomobile.android.push.PushManager;
import com.bugsense.trace.BugSenseHandler;
import com.garrorel.bookreader.R;
import com.garrorel.bookreader.app.AppSetup;
import com.garrorel.bookreader.app.MyApp;
import com.garrorel.bookreader.catalog.Catalog;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity
{
    float angle = 0;
    /**
     * Minimum splash duration in milliseconds, used as the timer delay.
     */
    int showTime = 1500;
    boolean loaded = false;
    boolean timerComplete = false;
    Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        BugSenseHandler.setup(this, AppSetup.get().bugsenseId);
        ((TextView) findViewById(R.id.tvLoading)).setTypeface(MyApp.tfRegular);
        load();
        if (AppSetup.get().pushwooshAppId != null)
        {
            PushManager pushManager = new PushManager(this, AppSetup.get().pushwooshAppId, AppSetup.get().pushwooshSenderId);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference defaults to true, so push registration happens unless the user turned
            // it off, in which case the device is unregistered.
            if (preferences.getBoolean("reciveUpdates", true))
            {
                pushManager.onStartup(savedInstanceState, this);
                checkMessage(getIntent());
            } else
            {
                pushManager.unregister();
            }
        }
    }

    // Push event extras are checked but not handled
    private void checkMessage(Intent intent)
    {
        if (null != intent)
        {
            if (!intent.hasExtra("PUSH_RECEIVE_EVENT") && !intent.hasExtra("REGISTER_EVENT")
                    && !intent.hasExtra("UNREGISTER_EVENT") && !intent.hasExtra("REGISTER_ERROR_EVENT"))
            {
                intent.hasExtra("UNREGISTER_ERROR_EVENT");
            }
        }
    }

    private void startReading()
    {
        Intent intent = new Intent(SplashActivity.this, ReaderActivity.class);
        intent.putExtra("file", "/mnt/sdcard/Android/data/com.garrorel.bookreader/books/272.epub");
        startActivity(intent);
        finish();
    }

    private void load()
    {
        Thread loadingThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The result is discarded; the call is made here so that it runs on this thread
                // rather than the UI thread.
                Catalog.getInstance();
                loaded = true;
                showMain();
            }
        });
        loadingThread.start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Called by both the loading thread and the timer; the lock and the finishing check let only
     * the later of the two start the main screen.
     */
    private synchronized void showMain()
    {
        if (timerComplete && loaded && !isFinishing())
        {
            Intent intent = new Intent();
            intent.setClass(SplashActivity.this, BaseActivity.class);
            startActivity(intent);
            finish();
        }
    }

    public void onStart()
    {
        super.onStart();
        // A new Timer is created on every start because onStop cancels the previous one. Coming
        // back to this screen waits the full showTime again.
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                timerComplete = true;
                showMain();
            }
        }, showTime);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Ends the timer's thread; the next onStart schedules a new one.
        timer.cancel();
    }
}
