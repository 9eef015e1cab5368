/*
 * Cycles a list of strings through a TextSwitcher, one per delay period. switchNext picks the next
 * line, posts it to the view's thread, and schedules a one-shot Timer whose task calls switchNext
 * again, so rotation is a chain of single timers. One line is shown without animation and with no
 * timer, and an empty or null list shows "" and stops. initializeUi must run first, since
 * switchNext posts through viewGroup. Pause cancels the timer, resume calls switchNext again, and
 * destroy clears state.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TextLinesSwitcher extends ViewController
{
    public static final long DEFAULT_TEXT_SWITCH_DELAY = 5000;

    private ArrayList<String> lines = null;
    /**
     * -1 means nothing shown yet, so the next switchNext advances to index 0.
     */
    private int currentLine = -1;
    /**
     * At most one pending switch; createTimer cancels any previous timer before scheduling.
     */
    private Timer timer = null;
    private long delay = DEFAULT_TEXT_SWITCH_DELAY;

    private TextSwitcher textSwitcher;
    private TextView textView1;
    private TextView textView2;

    public TextLinesSwitcher(Context context)
    {
        super(context);
    }

    @Override
    public void initializeUi(ViewGroup parent, int layoutId)
    {
        super.initializeUi(parent, layoutId);

        textSwitcher = (TextSwitcher)view.findViewById(R.id.textSwitcher);
        textView1 = (TextView) view.findViewById(R.id.vertical_view_more_label);
        textView2 = (TextView) view.findViewById(R.id.textView2);
        switchNext();
    }

    /**
     * Does not touch the timer. The new list is first read at the next switchNext call, which
     * starts from index 0.
     */
    public synchronized void setTextLines(ArrayList<String> lines) {
        this.lines = lines;
        currentLine = -1;
    }

    public synchronized void setTextLinesAndRestart(ArrayList<String> lines) {
        cancelTimer();
        this.lines = lines;
        currentLine = -1;
        switchNext();
    }

    public synchronized ArrayList<String> getLines() {
        return lines;
    }

    public synchronized void setSwitchDelay(long delay) {
        this.delay = delay;
    }

    /**
     * Starts a timer even for an empty list. The tick then finds no lines, shows "" and stops.
     */
    public synchronized void setSwitchDelayAndRestart(long delay) {
        cancelTimer();
        this.delay = delay;
        createTimer();
    }

    public synchronized long getSwitchDelay() {
        return delay;
    }

    /**
     * Synchronized, like the list setters. Clears the caller's list in place before dropping
     * it.
     */
    public synchronized void setText(String text) {
        cancelTimer();
        currentLine = -1;
        if (lines != null) {
            lines.clear();
            lines = null;
        }
        if (textSwitcher != null) {
            textSwitcher.setCurrentText(text);
        }
    }

    /**
     * Both children get the color because TextSwitcher alternates between them on each change.
     */
    public void setTextColor(int color) {
        if (textView1 != null)
            textView1.setTextColor(color);
        if (textView2 != null)
            textView2.setTextColor(color);
    }

    private synchronized void switchNext() {
        boolean reCreate = true;
        boolean setCurrent = false;
        String textToSet;

        if (lines == null || lines.size() == 0) {
            currentLine = -1;
            reCreate = false;
            textToSet = "";
        } else {
            if (lines.size() == 1) {
                // A single line is shown without animation and without a timer
                setCurrent = true;
                reCreate = false;
                textToSet = lines.get(0);
                currentLine = -1;
            } else {
                // Wraps around, e.g. with 3 lines, index 2 becomes 3 and resets to 0.
                currentLine++;
                if (currentLine >= lines.size()) {
                    currentLine = 0;
                }
                textToSet = lines.get(currentLine);
            }
        }

        final boolean withoutAnimation = setCurrent;
        final String text = textToSet;

        // switchNext also runs on the Timer's background thread, so the view change is posted to
        // the view's thread.
        viewGroup.post(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable because onActivityDestroy may null textSwitcher
                // before a posted change runs.
                if (textSwitcher != null) {
                    if (withoutAnimation) {
                        textSwitcher.setCurrentText(text);
                    } else {
                        textSwitcher.setText(text);
                    }
                }
            }
        });

        if (reCreate) {
            createTimer();
        } else {
            cancelTimer();
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void createTimer() {
        cancelTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread. switchNext is synchronized, so it does not interleave
                // with the list setters.
                switchNext();
            }
        }, delay);
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        cancelTimer();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        switchNext();
    }

    @Override
    public synchronized void onActivityDestroy() {
        cancelTimer();
        if (lines != null) {
            lines.clear();
            lines = null;
        }
        textSwitcher = null;
        super.onActivityDestroy();
    }
}
