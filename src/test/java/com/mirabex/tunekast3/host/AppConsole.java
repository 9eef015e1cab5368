/*
 * Runs the app under Robolectric as an interactive console. main hands the class to JUnit so the
 * Robolectric runner builds the Android environment. The test method then sets up the host's
 * devices, log and services, launches the app, lets it run and prints the first screen. A daemon
 * thread feeds lines from standard input into a queue, while the main looper's thread polls that
 * queue and runs the app in 20 ms slices whenever no line is waiting. Each command becomes an
 * AppHost call followed by a short run so its effects settle, and the screen is printed again
 * afterwards.
 */
package com.mirabex.tunekast3.host;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The run command: starts the app in Robolectric from its launcher and reads typed commands on
 * standard input, printing the screen after each; the app goes on in real time between them:
 * screen | click ID-OR-TEXT | type ID TEXT | scroll [LIST-ID] ROW | touch ID-OR-TEXT [FRACTION] | back | wait N |
 * home N | launch ACTIVITY | menu [ITEM] | quit
 * and, as a finger: tap ID-OR-TEXT | doubletap ID-OR-TEXT | drag ID-OR-TEXT DX DY (pixels)
 * (home N: N seconds on the home screen, then back to the app; launch: a manifest activity by its
 * simple name, e.g. AutoTestActivity; menu: the options menu's items, or select one by id or title)
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {

    /**
     * The exit status is 0 only when the run test passed; an exception during setup or a command
     * loop that throws out makes it 1.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // One host serves the whole session, so its activity stack, services and already-shown
        // toast and SMS carry over from one command to the next.
        AppHost host = new AppHost((Application) RuntimeEnvironment.getApplication());
        // Devices and the log are set up before services are created and the launcher starts, so
        // their onCreate calls already find them in place.
        host.setUpDevices();
        host.setUpLogcat();
        host.registerServices();
        host.launch();
        // The startup wait defaults to 3000 ms and can be changed with the host.startWait system
        // property; for example, -Dhost.startWait=10000 gives ten seconds.
        host.run(Long.getLong("host.startWait", 3000L));
        System.out.print(host.screen());
        // Lines are read on a thread of their own (the end of input is a quit), while this thread,
        // the main looper's, keeps the app going in real time.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String read; (read = in.readLine()) != null; ) lines.add(read);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // This is reached both at end of input and after a read error, so the main loop always
            // gets a quit and returns.
            lines.add("quit");
        }, "console");
        // The thread is a daemon, so a reader still blocked on input does not keep the JVM alive
        // after quit.
        reader.setDaemon(true);
        reader.start();
        String line;
        while (true) {
            System.out.print("> ");
            System.out.flush();
            while ((line = lines.poll()) == null) host.run(0);
            // The line is split once into the command word and the rest. For example, "type name
            // Ann Lee" gives "type" and "name Ann Lee". An empty line gives an empty word, which
            // falls into the screen case.
            String[] words = line.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "quit":
                        return;
                    case "click":
                        // A false result only means no view matched; 500 ms is still run so a
                        // posted click has time to act.
                        if (!host.click(arg)) System.out.println("no view " + arg);
                        host.run(500);
                        break;
                    case "type":
                        // Only the first word names the field and the rest, inner spaces kept, is
                        // the text; a missing text types an empty string.
                        String[] parts = arg.split("\\s+", 2);
                        if (!host.type(parts[0], parts.length > 1 ? parts[1] : "")) System.out.println("no field " + parts[0]);
                        host.run(100);
                        break;
                    case "tap":
                    case "doubletap":
                        // tap and doubletap share one call, with 1 or 2 taps and no movement.
                        if (!host.touch(arg, words[0].equals("tap") ? 1 : 2, 0, 0)) System.out.println("no view " + arg);
                        host.run(500);
                        break;
                    case "drag":
                        String[] drag = arg.split("\\s+");
                        // Fewer than three words prints the usage instead of touching, and so does
                        // a view that is not found; a non-numeric DX or DY throws
                        // NumberFormatException, which is caught below.
                        if (drag.length < 3 || !host.touch(drag[0], 1, Float.parseFloat(drag[1]), Float.parseFloat(drag[2]))) {
                            System.out.println("drag ID-OR-TEXT DX DY");
                        }
                        host.run(500);
                        break;
                    case "launch":
                        host.launch(arg);
                        host.run(500);
                        break;
                    case "home":
                        // N is in seconds and may be fractional, so 1.5 becomes 1500 ms; home runs
                        // the looper itself, so no extra run follows.
                        host.home((long) (Double.parseDouble(arg) * 1000));
                        break;
                    case "menu":
                        System.out.print(host.menu(arg));
                        host.run(500);
                        break;
                    case "scroll":
                        String[] where = arg.split("\\s+");
                        // With one word, that word is the row and the first shown list is used.
                        // With two, the first is the list id: "scroll items 12" means list items,
                        // row 12.
                        String listId = where.length > 1 ? where[0] : null;
                        if (!host.scroll(listId, Integer.parseInt(where[where.length - 1]))) System.out.println("no list " + arg);
                        host.run(300);
                        break;
                    case "touch":
                        String[] touch = arg.split("\\s+");
                        // The last word counts as a fraction only when it is made of digits and
                        // dots. So "touch volume 0.8" touches volume at 0.8 of its width, and a
                        // one-word argument is touched at its middle (0.5).
                        boolean at = touch.length > 1 && touch[touch.length - 1].matches("[0-9.]+");
                        // The target is everything before the last space, so a multi-word text
                        // keeps its inner spaces.
                        String target = at ? arg.substring(0, arg.lastIndexOf(' ')) : arg;
                        if (!host.touch(target, at ? Float.parseFloat(touch[touch.length - 1]) : 0.5f, 300)) System.out.println("no view " + target);
                        host.run(300);
                        break;
                    case "back":
                        host.back();
                        host.run(500);
                        break;
                    case "wait":
                        host.run((long) (Double.parseDouble(arg) * 1000));
                        break;
                    case "screen":
                    // An empty line, like screen, just lets the app run 100 ms before the screen
                    // is printed below.
                    case "":
                        host.run(100);
                        break;
                    default:
                        System.out.println("commands: screen | click ID-OR-TEXT | type ID TEXT | scroll [LIST-ID] ROW | touch ID-OR-TEXT [FRACTION] | tap ID-OR-TEXT | doubletap ID-OR-TEXT | drag ID-OR-TEXT DX DY | back | wait N | home N | launch ACTIVITY | menu [ITEM] | quit");
                        // continue skips printing the screen after the help text.
                        continue;
                }
            } catch (Exception e) {
                // Errors go to standard output so they appear in order with the console's own
                // output; the screen is still printed after them.
                e.printStackTrace(System.out);
            }
            System.out.print(host.screen());
        }
    }
}
