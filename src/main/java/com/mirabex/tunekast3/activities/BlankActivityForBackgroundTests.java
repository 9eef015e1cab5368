/*
 * A self-closing screen for background tests: the launching intent picks how it stops, either on a
 * stop broadcast or after a countdown run by a java.util.Timer. In the countdown modes, onCreate
 * shows the starting seconds and createStopTimer ticks once per second off the UI thread, then
 * hops to the UI thread to refresh the remaining-seconds label or to finish. onDestroy cancels the
 * timer and unregisters the receiver, so both end with the activity whichever mode was used.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.CustomToast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Blank activity used only for background application tests; it closes itself
 * after a timeout.
 */
public class BlankActivityForBackgroundTests extends Activity
{
    private TextView titleTextView;
    private TextView callTypeTextView;
    private TextView additionalTextView;

    /**
     * Values for EXTRA_STOP_TYPE; an absent or unknown value falls into the default-timeout branch
     * of onCreate.
     */
    public static final String EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE";
    public static final int STOP_TYPE_BY_DEFAULT_TIMEOUT = 0;
    public static final int STOP_TYPE_BY_TIMEOUT = 1;
    public static final int STOP_TYPE_BY_BROADCAST = 2;

    public static final String EXTRA_STOP_TIMEOUT = "EXTRA_STOP_TIMEOUT";
    /**
     * In milliseconds, like every timeout here, so the label shows 30 sec.
     */
    public static final int DEFAULT_STOP_TIMEOUT = 30 * 1000;

    public static final String BROADCAST_ACTION_STOP = "com.mirabex.WDTKAM.BROADCAST_ACTION_STOP";

    private Timer timer;
    private BroadcastReceiver stopReceiver;
    /**
     * Remaining milliseconds, counted down by the timer thread and read on the UI thread when the
     * label is refreshed.
     */
    private long timeout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blank_for_background_tests);
        titleTextView = (TextView)findViewById(R.id.title_text);
        callTypeTextView = (TextView)findViewById(R.id.call_type_text);
        additionalTextView = (TextView)findViewById(R.id.additional_text_view);

        int stopType = getIntent().getIntExtra(EXTRA_STOP_TYPE, STOP_TYPE_BY_DEFAULT_TIMEOUT);
        switch (stopType)
        {
            // No timer when stopping by broadcast
            case STOP_TYPE_BY_BROADCAST:
                // Broadcast mode starts no timer, so the activity stays until
                // BROADCAST_ACTION_STOP arrives.
                stopReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        finish();
                    }
                };
                // Paired with the unregisterReceiver call in onDestroy, which runs only when
                // stopReceiver was set here.
                registerReceiver(stopReceiver, new IntentFilter(BROADCAST_ACTION_STOP));
                break;

            // Use timer
            case STOP_TYPE_BY_TIMEOUT:
            {
                // With no extra this is -1, so the label shows 0 and the first tick drops the
                // count to -1001 and finishes.
                int timeout = getIntent().getIntExtra(EXTRA_STOP_TIMEOUT, -1);
                callTypeTextView.setText("Called for timer (" + (timeout / 1000) + ")");
                additionalTextView.setText("Activity will stop after : " + (timeout / 1000) + " sec");

                createStopTimer(timeout);

                break;
            }

            // By default set time out
            case STOP_TYPE_BY_DEFAULT_TIMEOUT:
            default:
                callTypeTextView.setText("Called for default timer (" + (DEFAULT_STOP_TIMEOUT / 1000) + ")");
                additionalTextView.setText("Activity will stop after : " + (DEFAULT_STOP_TIMEOUT / 1000) + " sec");

                createStopTimer(DEFAULT_STOP_TIMEOUT);
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        cancelTimer();
        if (stopReceiver != null)
        {
            unregisterReceiver(stopReceiver);
        }
        super.onDestroy();
    }

    private void cancelTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    private void createStopTimer(long timeBeforeStop)
    {
        // Cancels any earlier timer so only one countdown runs at a time.
        cancelTimer();
        timeout = timeBeforeStop;
        timer = new Timer("BlankActivityForBackgroundTimer");
        // First tick after one second, then once a second.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // With the 30000 ms default the first tick leaves 29000 and shows 29 sec; the
                // thirtieth tick leaves 0, which is at most 500, so the activity finishes about 30
                // seconds after start.
                timeout -= 1000;

                if (timeout <= 500)
                {
                    // finish and view updates must run on the UI thread. The timer is only stopped
                    // when cancelled (onDestroy), so this tick can fire more than once before the
                    // activity is gone.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CustomToast.showToast(getApplicationContext(), "Stop blank activity -> go foraground");
                            finish();
                        }
                    });


                } else
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            additionalTextView.setText("Activity will stop after : " + (timeout / 1000) + " sec");
                        }
                    });
                }
            }
        }, 1000, 1000);
    }
}
