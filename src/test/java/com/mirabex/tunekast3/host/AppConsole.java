package com.mirabex.tunekast3.host;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The run command: starts the app in Robolectric from its launcher and reads typed commands on
 * standard input, printing the screen after each:
 * screen | click ID-OR-TEXT | type ID TEXT | back | wait N | quit
 * and, as a finger: tap ID-OR-TEXT | doubletap ID-OR-TEXT | drag ID-OR-TEXT DX DY (pixels)
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost((Application) RuntimeEnvironment.getApplication());
        host.setUpDevices();
        host.registerServices();
        host.launch();
        host.run(Long.getLong("host.startWait", 3000L));
        System.out.print(host.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (true) {
            System.out.print("> ");
            System.out.flush();
            if ((line = in.readLine()) == null) break;
            String[] words = line.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "quit":
                        return;
                    case "click":
                        if (!host.click(arg)) System.out.println("no view " + arg);
                        host.run(500);
                        break;
                    case "type":
                        String[] parts = arg.split("\\s+", 2);
                        if (!host.type(parts[0], parts.length > 1 ? parts[1] : "")) System.out.println("no field " + parts[0]);
                        host.run(100);
                        break;
                    case "tap":
                    case "doubletap":
                        if (!host.touch(arg, words[0].equals("tap") ? 1 : 2, 0, 0)) System.out.println("no view " + arg);
                        host.run(500);
                        break;
                    case "drag":
                        String[] drag = arg.split("\\s+");
                        if (drag.length < 3 || !host.touch(drag[0], 1, Float.parseFloat(drag[1]), Float.parseFloat(drag[2]))) {
                            System.out.println("drag ID-OR-TEXT DX DY");
                        }
                        host.run(500);
                        break;
                    case "back":
                        host.back();
                        host.run(500);
                        break;
                    case "wait":
                        host.run((long) (Double.parseDouble(arg) * 1000));
                        break;
                    case "screen":
                    case "":
                        host.run(100);
                        break;
                    default:
                        System.out.println("commands: screen | click ID-OR-TEXT | type ID TEXT | tap ID-OR-TEXT | doubletap ID-OR-TEXT | drag ID-OR-TEXT DX DY | back | wait N | quit");
                        continue;
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            System.out.print(host.screen());
        }
    }
}
