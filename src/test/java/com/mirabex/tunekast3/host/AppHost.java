/*
 * Drives an app under Robolectric the way a device's system would. It sets up device shadows,
 * registers the manifest's services, keeps its own activity stack and moves the main looper's
 * clock along with the wall clock. Every action (run, click, touch, back, menu, type, scroll) ends
 * with follow. follow takes what the app asked of the system since the last step (started services
 * and activities, finishing activities, location listeners) and updates the stack to match. A view
 * is found by searching a showing dialog before the top activity, matching a resource id name, a
 * text view's text or text a custom view painted. screen renders the same tree, plus the dialog,
 * intents for other apps, and a new SMS or toast.
 */
package com.mirabex.tunekast3.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of Android for the app under Robolectric: starts the launcher activity from the
 * manifest, creates the activities and services the app starts, keeps an activity stack with back
 * and results, runs the main looper in real time and lets a caller look at and touch the screen.
 * No app logic lives here.
 */
public class AppHost {
    private final Application app;
    /**
     * Controllers bottom first; the last one is the top activity, the only one left resumed.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Maps an activity started for result to the activity that started it; finish hands that
     * caller the result and drops the entry.
     */
    private final Map<Activity, Activity> startedForResultBy = new HashMap<>();
    /**
     * Activities paused and stopped because another was started over them; finish uses this set to
     * avoid pausing and stopping them a second time.
     */
    private final Set<Activity> stopped = new HashSet<>();
    /**
     * Service controllers by class name, so a later startService reuses the instance created at
     * registration instead of building a second one.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** What the app asked of the system that no activity of the app answers (a chooser, a mail client...). */
    public final List<Intent> outside = new ArrayList<>();

    public AppHost(Application app) {
        this.app = app;
        // A device's display draws a frame each 16 ms; an animation can't ask for more, nor move
        // the clock: a frame comes when the clock, which follows the wall clock, reaches it.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // While paused, frames come only as the clock moves, and run is what moves it.
        ShadowChoreographer.setPaused(true);
        // This platform has no SDK sandbox: an activity group's child activity (LocalActivityManager)
        // is then not checked against it, which Robolectric's system context can't answer.
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS"));
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
    }

    /**
     * Plain stand-ins for the devices the app asks for: a location fix taken from system properties,
     * an alarm clock that fires what is set on AlarmManager when its time comes, the media player, a microphone
     * (ShadowMicMediaRecorder), a mounted memory card with room on it, SMS (ShadowPhoneSmsManager) and
     * sound streams at a new device's volumes.
     */
    public void setUpDevices() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (int stream : ShadowAudioManager.ALL_STREAMS) {
            // Every stream the shadow knows is set to the platform's default volume for that
            // stream.
            audio.setStreamVolume(stream, AudioSystem.getDefaultStreamVolume(stream), 0);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The arguments are 1048576 blocks in all, with 524288 free and 524288 available, so the
        // card reports half its space free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowAlarmManager.setAutoSchedule(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            // The fix comes from the host.latitude and host.longitude system properties when set;
            // both providers get the same point.
            location.setLatitude(Double.parseDouble(System.getProperty("host.latitude", "40.7128")));
            location.setLongitude(Double.parseDouble(System.getProperty("host.longitude", "-74.0060")));
            location.setTime(System.currentTimeMillis());
            shadowOf(lm).setLastKnownLocation(provider, location);
            // The fix is kept in fixes so giveLocationFixes can send it again, with a fresh time,
            // to providers the app listens to.
            fixes.put(provider, location);
        }
        setUpMediaPlayer();
    }

    /**
     * The media player device: Robolectric's MediaPlayer plays any source for its real length,
     * measured with ffprobe (20 s when that fails), ready 300 ms after prepare.
     */
    private static void setUpMediaPlayer() {
        // Every data source gets its measured duration in milliseconds and a 300 ms preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationOf(source), 300));
    }

    /**
     * Reads the source's private dataSource string by reflection and asks ffprobe for the
     * container's duration in seconds; an output of 187.43 becomes 187430 ms.
     */
    private static int durationOf(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", (String) field.get(source)).start();
            // The output is read to its end before waitFor, so ffprobe cannot block on a full pipe
            // while this thread waits for it to exit.
            String out = new String(probe.getInputStream().readAllBytes()).trim();
            // A nonzero exit, a missing ffprobe, an unreadable field or output that does not parse
            // all give 20000 ms.
            return probe.waitFor() == 0 ? (int) (Double.parseDouble(out) * 1000) : 20000;
        } catch (Exception e) {
            return 20000;
        }
    }

    /**
     * The device's log: what the app logs also goes to target/host-logcat.txt, which the host's
     * logcat command (src/test/host-bin/logcat, on the PATH of the run command and the tests) prints.
     */
    public void setUpLogcat() throws Exception {
        // The previous stream is kept so log lines still reach it, when there is one, as well as
        // the file.
        final PrintStream console = ShadowLog.stream;
        // The file is overwritten at each setup and resolved against the working directory, so a
        // target directory must exist there.
        final OutputStream file = new FileOutputStream("target/host-logcat.txt");
        // Autoflush is on, so each logged line reaches the file and the console at once.
        ShadowLog.stream = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws java.io.IOException {
                // Single bytes go through the array write, so the file and the console always get
                // the same bytes in the same order.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) throws java.io.IOException {
                file.write(b, off, len);
                if (console != null) console.write(b, off, len);
            }
        }, true);
    }

    /**
     * Creates each service of the manifest and registers its binder, as the system does for
     * bindService, with the device's media player.
     */
    @SuppressWarnings("unchecked")
    public void registerServices() throws Exception {
        // The media player is set again here, so a caller that registers services without
        // setUpDevices still gets measured durations.
        setUpMediaPlayer();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        // A manifest without services leaves info.services null.
        if (info.services == null) return;
        for (ServiceInfo si : info.services) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(si.name);
            Intent intent = new Intent(app, cls);
            // Only create is run here; onStartCommand comes later, from startService, when the app
            // starts the service.
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            services.put(si.name, controller);
            // onBind is called once, with the class intent, and every bindService for that intent
            // gets this same binder.
            IBinder binder = controller.get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
        }
    }

    /** The devices, the services and the launcher, as the run command starts the app. */
    public Activity startApp() throws Exception {
        // The same order as the run command: devices first, so the services' onCreate finds them.
        setUpDevices();
        registerServices();
        return launch();
    }

    /** Starts the app from its launcher on the host's devices and runs it until a view with the given id or text shows (null if none in 20 s). */
    public View startApp(String untilShown) throws Exception {
        setUpDevices();
        registerServices();
        launch();
        // Returns null when nothing matched within 20 s; the app has still run for that whole
        // time.
        return waitFor(untilShown, 20000);
    }

    /** Starts the app's launcher entry: the first one in the manifest (the in-app tester has its own, later one). */
    public Activity launch() throws Exception {
        // The query finds the package's MAIN and LAUNCHER activities, and the manifest's activity
        // order, not the query's, decides which one starts.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> found = new ArrayList<>();
        for (ResolveInfo r : app.getPackageManager().queryIntentActivities(main, 0)) {
            found.add(r.activityInfo.name);
        }
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
        for (ActivityInfo ai : info.activities) {
            if (found.contains(ai.name)) {
                // It is started with no caller, so no one receives a result when it finishes.
                return start(new Intent(main).setClassName(app, ai.name), null);
            }
        }
        throw new IllegalStateException("no launcher activity in the manifest");
    }

    /** Starts the manifest's activity of that simple name, as its own launcher entry (or a test tool) would. */
    public Activity launch(String simpleName) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
        for (ActivityInfo ai : info.activities) {
            // The match is a suffix that includes the dot, so "Main" matches a.b.Main but not
            // a.b.NotMain; the first match in manifest order wins.
            if (ai.name.endsWith("." + simpleName)) {
                return start(new Intent(Intent.ACTION_MAIN).setClassName(app, ai.name), null);
            }
        }
        throw new IllegalArgumentException("no activity " + simpleName + " in the manifest");
    }

    /**
     * Puts the intent's activity on top of the stack. The old top is paused, stopped and marked
     * stopped, then the new activity is built and set up (create, start, postCreate, resume,
     * visible). A non-null caller is recorded so finish can hand it the result. The intent must
     * name a component whose class loads in this JVM.
     */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent, Activity caller) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity top = top();
        if (top != null) {
            stack.get(stack.size() - 1).pause().stop();
            stopped.add(top);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        if (caller != null) {
            // The caller is recorded before setup, so an activity that finishes in onCreate still
            // finds its caller when follow finishes it.
            startedForResultBy.put(controller.get(), caller);
        }
        controller.setup();
        return controller.get();
    }

    public Activity top() {
        // Null on an empty stack, which callers treat as no activity.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The location each provider gives to whoever asks it for updates. */
    private final Map<String, Location> fixes = new HashMap<>();

    /**
     * Only providers with a registered listener get a fix, copied with the current time. follow
     * runs this every slice, so a listener gets a fresh fix about every 20 ms.
     */
    private void giveLocationFixes() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (Map.Entry<String, Location> fix : fixes.entrySet()) {
            if (!shadowOf(lm).getLocationRequests(fix.getKey()).isEmpty()) {
                Location location = new Location(fix.getValue());
                location.setTime(System.currentTimeMillis());
                shadowOf(lm).simulateLocation(fix.getKey(), location);
            }
        }
    }

    /** Follows what the app asked of the system since the last step: started activities and services, finished activities, location requests. */
    public void follow() throws Exception {
        giveLocationFixes();
        // Repeats while anything changed, since starting or finishing one activity can start
        // another; 20 rounds bound activities that keep starting each other.
        for (int guard = 0; guard < 20; guard++) {
            boolean changed = false;
            Intent service;
            // All queued started services are delivered before any activity.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            // An intent with no component is implicit. No app activity is resolved for it, so it
            // goes to outside for screen to show.
            if (next != null && next.getComponent() == null) {
                // Another app's screen (mail, browser, settings): what it was handed is shown.
                outside.add(next);
                changed = true;
            } else if (next != null) {
                Activity top = top();
                // The top's shadow records startActivityForResult calls. filterEquals compares
                // action, data, type, class and categories but not extras, and decides whether
                // this start expects a result.
                ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).peekNextStartedActivityForResult();
                boolean isForResult = forResult != null && forResult.intent.filterEquals(next);
                if (isForResult) {
                    // The record is consumed so it cannot be matched again by a later start.
                    shadowOf(top).getNextStartedActivityForResult();
                }
                start(next, isForResult ? top : null);
                changed = true;
            }
            // Walks from the top down, so removing an entry does not shift the indices still to be
            // visited.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing()) {
                    finish(c);
                    changed = true;
                }
            }
            if (!changed) break;
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        // Implicit service intents are dropped; only an explicit class can be created.
        if (intent.getComponent() == null) return;
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            // A service missing from the manifest's list is created on its first start and kept
            // for later starts.
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        // Every start uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void finish(ActivityController<? extends Activity> c) {
        // Must be read before the controller is removed.
        boolean wasTop = c == stack.get(stack.size() - 1);
        Activity activity = c.get();
        stack.remove(c);
        // An activity under the top one is already stopped: it is only destroyed.
        if (stopped.remove(activity)) {
            c.destroy();
        } else {
            c.pause().stop().destroy();
        }
        // receiveResult gets the request intent this activity was started with, its setResult code
        // and data, and delivers them to the caller as onActivityResult.
        Activity caller = startedForResultBy.remove(activity);
        if (caller != null) {
            ShadowActivity shadow = shadowOf(activity);
            shadowOf(caller).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
        // Only a finished top uncovers another activity. That activity goes through restart, start
        // and resume and leaves the stopped set.
        if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().start().resume();
            stopped.remove(top());
        }
    }

    /** The wall clock's time the looper's clock has followed up to. */
    private long followed = System.currentTimeMillis();

    /** Runs the main looper for the given real time, following the app after each slice. */
    public void run(long millis) throws Exception {
        // A do-while always runs at least one slice, so run(0), or a negative time from touch,
        // still runs about 20 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            // Sleeping lets wall time pass, so each slice moves the clock by about 20 ms plus the
            // slice's own work.
            Thread.sleep(20);
            // The looper's clock keeps up with the real time that passed, work and the time
            // between runs included; a slice runs a bounded number of due tasks, so a flood of
            // broadcasts can't hold the clock.
            long now = System.currentTimeMillis();
            // The whole gap since the last slice is added at once. A 3 s pause between console
            // commands moves the clock 3 s, and timers due in that gap run now.
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - followed));
            followed = now;
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // At most 2000 tasks run per slice; the rest wait for the next slice.
            for (int i = 0; i < 2000 && !main.isIdle(); i++) {
                main.runOneTask();
            }
            // The display draws the top window each frame, at the frame's time: what a view does
            // only when drawn (a ticker, a view's animation) happens.
            Activity top = top();
            // mAttachInfo stays null until the decor view is attached to a window, so nothing is
            // drawn before the window's first frame.
            Object attached = top == null ? null : ReflectionHelpers.getField(top.getWindow().getDecorView(), "mAttachInfo");
            if (attached != null) {
                // The drawing time is set to the clock's uptime, so animations computed from it
                // see the current frame time.
                ReflectionHelpers.setField(attached, "mDrawingTime", SystemClock.uptimeMillis());
                // The canvas is thrown away; only the drawing's effects on the views matter.
                top.getWindow().getDecorView().draw(new Canvas());
            }
            // follow runs after the tasks and the draw, so whatever they started or finished
            // reaches the stack in the same slice.
            follow();
        } while (followed < end);
    }

    /** Runs until a view with the given id or text shows, or the time runs out. */
    public View waitFor(String idOrText, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        View v;
        // find is tried before each run, so a view already shown returns at once; on timeout the
        // last find, null, is returned.
        while ((v = find(idOrText)) == null && System.currentTimeMillis() < end) {
            run(100);
        }
        return v;
    }

    /** The user goes to the home screen for the given time, then comes back to the app. */
    public void home(long millis) throws Exception {
        // With no activity nothing happens, not even the wait.
        if (stack.isEmpty()) return;
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        // Pause and stop without a new top, so the app is in the background while time runs.
        c.pause().stop();
        run(millis);
        // Resumed only if the activity is still on the stack after the wait.
        if (stack.contains(c)) c.restart().start().resume();
        follow();
    }

    /**
     * The top activity's options menu (the menu key): lists its items, or selects the one with
     * that id or title.
     */
    public String menu(String idOrTitle) throws Exception {
        Activity top = top();
        if (top == null) return "(no activity)";
        // The PopupMenu serves only to get an empty Menu the activity can fill.
        Menu menu = new PopupMenu(top, top.getWindow().getDecorView()).getMenu();
        // Both the create and prepare callbacks must accept the menu before any item is listed, as
        // the options panel requires.
        if (!top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
                || !top.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
            return "(no options menu)";
        }
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items without an id get an empty name; others get their resource entry name, so
            // R.id.settings gives settings.
            String id = item.getItemId() > 0 ? top.getResources().getResourceEntryName(item.getItemId()) : "";
            // An id name must match exactly and a title matches case-insensitively, so "SETTINGS"
            // selects an item titled Settings.
            if (idOrTitle.equals(id) || idOrTitle.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                follow();
                // Selecting returns an empty string, so the console prints nothing before the
                // screen.
                return "";
            }
            items.append("  #").append(id).append(" \"").append(item.getTitle()).append("\"\n");
        }
        // With no argument the items are listed; an argument that matched nothing lists them after
        // an error line.
        return idOrTitle.isEmpty() ? items.toString() : "no menu item " + idOrTitle + "\n" + items;
    }

    /** Runs until the condition holds or the time runs out; says whether it held. */
    public boolean waitUntil(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any run, so one already true returns at once; otherwise
        // it is checked again after each 100 ms run.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) return false;
            run(100);
        }
        return true;
    }

    /**
     * Pages the first list shown down (from its top again after its end) until a view with the
     * given id or text shows, or the time runs out.
     */
    public View scrollTo(String idOrText, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        View v;
        while ((v = find(idOrText)) == null && System.currentTimeMillis() < end) {
            Activity top = top();
            AbsListView list = top == null ? null : findList(top.getWindow().getDecorView(), null);
            if (list == null || list.getCount() == 0) {
                run(100);
                continue;
            }
            // The next page starts at the last visible row. With rows 10 to 17 shown (8 children),
            // the selection becomes 17.
            int row = list.getFirstVisiblePosition() + Math.max(1, list.getChildCount() - 1);
            // Goes back to row 0 once the last row is visible or the next row lies past the end,
            // so the search wraps around the list.
            list.setSelection(row < list.getCount() && list.getLastVisiblePosition() < list.getCount() - 1 ? row : 0);
            // 50 ms lets the list lay out the new rows before find looks again.
            run(50);
        }
        return v;
    }

    public void back() throws Exception {
        // A showing dialog takes the back key first: cancel closes it and the activity gets
        // nothing.
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.cancel();
            return;
        }
        Activity top = top();
        if (top == null) return;
        // A window takes keys once it is shown (its first frame).
        waitUntil(() -> top.getWindow().getDecorView().isAttachedToWindow(), 1000);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // An activity that takes the down key gets its back action on the up key; only when
        // nothing takes the down is onBackPressed called here.
        if (!top.dispatchKeyEvent(down)) {
            top.onBackPressed();
        }
        // The up key is always sent, pairing the down.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // follow removes from the stack an activity that back finished.
        follow();
    }

    public boolean click(String idOrText) throws Exception {
        View v = find(idOrText);
        if (v == null) return false;
        // Climbs from the matched view through its ancestors, so a label inside a clickable row
        // clicks the row.
        for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (readsTouches(at)) {
                // The view reads the finger itself (gestures), so a finger it gets.
                touch(v, idOrText, 1, 0, 0);
                return true;
            }
            if (at.isClickable() || at.hasOnClickListeners()) {
                // A disabled view takes the touch and does nothing. The tap takes its place in the
                // main queue after what is already there, as a screen's touch does.
                if (at.isEnabled()) new Handler(Looper.getMainLooper()).post(at::performClick);
                // 20 ms runs the posted click together with what was queued before it.
                run(20);
                return true;
            }
            // A row of an AdapterView that is not clickable itself gets the list's item click,
            // with its position and item id.
            if (at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                // break ends the climb; follow then applies what the item click started.
                break;
            }
        }
        follow();
        // true even when nothing up the chain took the click, because the view itself was found.
        return true;
    }

    /** Brings the given row of a list (the one with the given id, else the first list shown) to the top of it. */
    public boolean scroll(String listId, int position) throws Exception {
        Activity top = top();
        AbsListView list = top == null ? null : findList(top.getWindow().getDecorView(), listId);
        if (list == null) return false;
        list.setSelection(position);
        follow();
        return true;
    }

    private AbsListView findList(View v, String listId) {
        // Hidden subtrees are skipped, so a list on a view that is not shown is never picked.
        if (!v.isShown()) return null;
        // Without an id, the first shown list in depth-first, child-order traversal wins.
        if (v instanceof AbsListView && (listId == null || listId.equals(idName(v)))) return (AbsListView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                AbsListView found = findList(g.getChildAt(i), listId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A finger held on the view for a while and lifted, at the given fraction of its width (a
     * seek bar takes the progress there).
     */
    public boolean touch(String idOrText, float fraction, long holdMillis) throws Exception {
        View v = find(idOrText);
        if (v == null) return false;
        // x is in the view's own coordinates, since the events go straight to the view and not
        // through the window.
        float x = across(v, idOrText, fraction);
        float y = v.getHeight() / 2f;
        // The down is dispatched at once and the up is posted for down plus the hold. With a hold
        // of 300, the up reaches the view when run brings the clock 300 ms past the down.
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        new Handler(Looper.getMainLooper()).postAtTime(() -> v.dispatchTouchEvent(
                MotionEvent.obtain(down, down + holdMillis, MotionEvent.ACTION_UP, x, y, 0)), down + holdMillis);
        run(holdMillis);
        follow();
        return true;
    }

    /**
     * Touches the view's middle with a finger: taps times, or when dx/dy are not 0, one drag by
     * (dx, dy) pixels over 200 ms. The events go to the window as the screen would send them.
     */
    public boolean touch(String idOrText, int taps, float dx, float dy) throws Exception {
        View v = find(idOrText);
        if (v == null) return false;
        touch(v, idOrText, taps, dx, dy);
        return true;
    }

    private void touch(View v, String idOrText, int taps, float dx, float dy) throws Exception {
        // The user scrolls the view into sight first.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        // 20 ms lets a scrolling parent move before the position is measured.
        run(20);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Window coordinates: the view's offset in the window plus its middle, or the painted
        // text's x.
        float x = at[0] + across(v, idOrText, 0.5f), y = at[1] + v.getHeight() / 2f;
        View window = v.getRootView();
        // The events take their places in the main queue at their times, as a screen's do, so a
        // busy slice can't hold a finger down longer than it was.
        long down = SystemClock.uptimeMillis();
        // A tap is a down then an up (1 step); a drag is a down, 9 moves and an up, 20 ms apart.
        int steps = dx == 0 && dy == 0 ? 1 : 10;
        // Each tap's down comes 20*steps+80 ms after the one before. A double tap has downs at t
        // and t+100 and ups at t+20 and t+120.
        for (int i = 0; i < taps; i++, down += 20 * steps + 80) {
            event(window, MotionEvent.ACTION_DOWN, down, down, x, y);
            for (int step = 1; step <= steps; step++) {
                // Step i lies at i/steps of the drag. With dx 100, the moves go to x+10, x+20 and
                // so on, and the up at x+100 comes 200 ms after the down.
                event(window, step < steps ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, down, down + 20 * step,
                        x + dx * step / steps, y + dy * step / steps);
            }
        }
        // Runs until one gap past the last tap's slot; a single tap runs about 100 ms.
        run(down - SystemClock.uptimeMillis());
        follow();
    }

    /** Where a finger goes across the view: on the text it painted with that name (a ticker's item), else at the fraction of its width. */
    private static float across(View v, String idOrText, float fraction) {
        for (ShadowCanvas.TextHistoryEvent t : painted(v)) {
            // Painted text is matched case-insensitively, and the finger goes 1 px right of the
            // text's start x, never left of 0.
            if (t.text.equalsIgnoreCase(idOrText)) return Math.max(t.x, 0) + 1;
        }
        return v.getWidth() * fraction;
    }

    /** The texts a view that paints its own (not a text view) painted, drawn as a frame draws it. */
    private static List<ShadowCanvas.TextHistoryEvent> painted(View v) {
        List<ShadowCanvas.TextHistoryEvent> texts = new ArrayList<>();
        // Text views and groups are skipped: a text view's text is read directly, and a group's
        // children are searched on their own.
        if (v instanceof TextView || v instanceof ViewGroup) return texts;
        // A fresh canvas holds only this view's text history.
        Canvas canvas = new Canvas();
        v.draw(canvas);
        ShadowCanvas drawn = Shadow.extract(canvas);
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) texts.add(drawn.getDrawnTextEvent(i));
        return texts;
    }

    private static void event(View window, int action, long down, long time, float x, float y) {
        new Handler(Looper.getMainLooper()).postAtTime(() -> {
            // The event is built when the task runs, with its scheduled times, and recycled after
            // dispatch.
            MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
            window.dispatchTouchEvent(e);
            e.recycle();
        }, time);
    }

    /**
     * True when an OnTouchListener is set, read from View's private listener info by reflection;
     * any reflection failure counts as no listener.
     */
    private static boolean readsTouches(View v) {
        try {
            Field info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object listeners = info.get(v);
            if (listeners == null) return false;
            Field touch = listeners.getClass().getDeclaredField("mOnTouchListener");
            touch.setAccessible(true);
            return touch.get(listeners) != null;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** The dialog shown over the screen, if any. */
    public Dialog dialog() {
        // Only the most recently created dialog is looked at, and only while it is showing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public boolean type(String idOrText, String text) throws Exception {
        View v = find(idOrText);
        // Only an EditText is typed into; any other view, or none, gives false.
        if (!(v instanceof EditText)) return false;
        ((EditText) v).setText(text);
        follow();
        return true;
    }

    public View find(String idOrText) {
        Dialog d = dialog();
        // A showing dialog is searched first, since it covers the activity.
        View v = d == null ? null : find(d.getWindow().getDecorView(), idOrText);
        if (v != null) return v;
        Activity top = top();
        return top == null ? null : find(top.getWindow().getDecorView(), idOrText);
    }

    private View find(View v, String idOrText) {
        // A hidden view and everything below it never match.
        if (!v.isShown()) return null;
        // An id name must match exactly; text or painted text matches case-insensitively, with a
        // text view's whitespace squashed, so "Play  Now" matches "play now".
        if (idOrText.equals(idName(v)) || idOrText.equalsIgnoreCase(textOf(v)) || painted(v).stream().anyMatch(t -> t.text.equalsIgnoreCase(idOrText))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are searched last to first, so of overlapping siblings the one drawn on top
            // wins.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = find(g.getChildAt(i), idOrText);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String textOf(View v) {
        // Runs of whitespace, line breaks included, become a single space.
        if (v instanceof TextView) return ((TextView) v).getText().toString().replaceAll("\\s+", " ").trim();
        // A view that paints its own text shows the texts it painted.
        StringBuilder texts = new StringBuilder();
        // A custom view's painted texts are joined with " | ", giving for example Rock | Jazz.
        for (ShadowCanvas.TextHistoryEvent t : painted(v)) texts.append(texts.length() == 0 ? "" : " | ").append(t.text);
        // Null rather than empty when nothing was painted, so find and dump treat it as no text.
        return texts.length() == 0 ? null : texts.toString();
    }

    public String idName(View v) {
        // Only ids in the app's own resource package (top byte 0x7f) are named; framework and
        // generated ids give null.
        if (v.getId() == View.NO_ID || (v.getId() >>> 24) != 0x7f) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** The visible views of the top activity that have an id or a text, one a line. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("== ").append(top == null ? "(no activity)" : top.getClass().getSimpleName()).append('\n');
        if (top != null) dump(top.getWindow().getDecorView(), 0, out);
        Dialog d = dialog();
        if (d != null) {
            out.append("== dialog\n");
            if (d instanceof AlertDialog) {
                // An alert dialog's message is printed on its own line before the dialog's views.
                out.append("\"").append(((ShadowAlertDialog) Shadow.extract(d)).getMessage()).append("\"\n");
            }
            dump(d.getWindow().getDecorView(), 0, out);
        }
        for (Intent intent : outside) {
            out.append("== to another app: ").append(intent.getAction());
            // A chooser carries the real intent in EXTRA_INTENT; that inner intent's data and
            // extras are printed instead of the chooser's.
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent shown = inner != null ? inner : intent;
            if (inner != null) out.append(" of ").append(inner.getAction());
            if (shown.getData() != null) out.append(" ").append(shown.getData());
            if (shown.getExtras() != null) {
                for (String key : shown.getExtras().keySet()) {
                    Object value = shown.getExtras().get(key);
                    out.append("\n  ").append(key).append(" = ")
                            .append(value instanceof String[] ? Arrays.toString((String[]) value) : value);
                }
            }
            out.append('\n');
        }
        // Cleared after printing, so each intent for another app is shown once.
        outside.clear();
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // Compared by identity with the last one shown, so each SMS, and below each toast, appears
        // once, on the first screen after it was sent.
        if (sms != null && sms != shownSms) {
            shownSms = sms;
            out.append("== sms to ").append(sms.getDestinationAddress()).append(": ").append(String.join("", sms.getParts())).append('\n');
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != shownToast) {
            shownToast = toast;
            out.append("== toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
        }
        return out.toString();
    }

    /**
     * The last toast and SMS already printed by screen.
     */
    private Toast shownToast;
    private ShadowSmsManager.TextMultipartParams shownSms;

    /** An intent's action, type, data and extras (a chooser's intent inside brackets). */
    public static String describe(Intent intent) {
        // String.valueOf makes a null action print as null.
        StringBuilder d = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) d.append(' ').append(intent.getType());
        if (intent.getData() != null) d.append(' ').append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Extra keys lose the android.intent.extra. prefix, so android.intent.extra.TEXT
                // becomes TEXT; a nested intent is described inside brackets.
                d.append(' ').append(key.replace("android.intent.extra.", "")).append('=').append(
                        value instanceof Intent ? "[" + describe((Intent) value) + "]"
                                : value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
            }
        }
        return d.toString();
    }

    private void dump(View v, int depth, StringBuilder out) {
        // A hidden view and its subtree print nothing.
        if (!v.isShown()) return;
        String id = idName(v);
        String text = textOf(v);
        // Only views with an id name or text get a line; unnamed layout groups are left out and
        // add no indentation.
        boolean show = id != null || (text != null && !text.isEmpty());
        if (show) {
            for (int i = 0; i < depth; i++) out.append("  ");
            out.append(v.getClass().getSimpleName());
            if (id != null) out.append(" #").append(id);
            if (text != null && !text.isEmpty()) out.append(" \"").append(text).append('"');
            // A web view shows the last URL it loaded, and a video view its URI and whether it is
            // playing.
            if (v instanceof WebView) out.append(" <").append(shadowOf((WebView) v).getLastLoadedUrl()).append('>');
            if (v instanceof VideoView) out.append(" <").append(shadowOf((VideoView) v).getVideoURIString()).append(((VideoView) v).isPlaying() ? "> playing" : ">");
            Drawable image = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
            // An image shows its drawable's intrinsic size, which is -1 for a drawable that has
            // none.
            if (image != null) out.append(" [image ").append(image.getIntrinsicWidth()).append('x').append(image.getIntrinsicHeight()).append(']');
            if (v instanceof CompoundButton && ((CompoundButton) v).isChecked()) out.append(" [checked]");
            // Progress bars, seek bars included, print progress/max, such as 40/100.
            if (v instanceof ProgressBar) out.append(" ").append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax());
            if (!v.isEnabled()) out.append(" (disabled)");
            out.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children indent one level under a printed parent and stay at the same level under a
            // skipped one.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), show ? depth + 1 : depth, out);
        }
    }
}
