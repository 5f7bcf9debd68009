// The app under its host on a terminal: starts it with AppHost, prints the screen, then reads one
// command a line from standard input and prints the screen after each. Not a Surefire test (the
// name matches none of its includes); run it through main (see README).
package com.obrivex.waridmobileapp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Robolectric supplies the Android environment on the JVM, and native graphics mode lets the shot
 * command draw real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppConsole {
    /**
     * Printed for any unknown command or one with the wrong number of words, in place of the
     * screen.
     */
    private static final String USAGE = "commands: screen | click <id name, shown text or [list id name] row text> | type <id name> <text>"
            + " | select <id name> <position> | location <lat> <lng> | back | rotate | sms <from> <text> | shot <file.png> | push <title|body> | notification | expire | publish | swipe <list row text> | contact <name> <number> [<number>...] | pick <contact name> | quit";

    /**
     * Runs the one test method through JUnitCore so the console works outside a test runner; the
     * exit status is 0 only if the run passed.
     */
    public static void main(String[] args) {
        Result r = new JUnitCore().run(AppConsole.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            System.out.print(host.screen());
            // The loop ends at the end of input or at a line reading quit once trimmed.
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                System.out.println("> " + line);
                // The limit of 3 keeps the rest of the line whole in the third word, e.g. "type
                // msg hello there" gives ["type", "msg", "hello there"], so type and sms carry
                // text with spaces.
                String[] w = line.split("\\s+", 3);
                try {
                    if (w[0].equals("screen") && w.length == 1) {
                        // just print it
                    } else if (w[0].equals("click") && w.length > 1) {
                        // Everything after the five letters of "click" is the target, so targets
                        // with spaces stay whole; push, pick and shot cut off their four letters
                        // the same way.
                        host.click(line.substring(5).trim());
                    } else if (w[0].equals("type") && w.length > 1) {
                        host.type(w[1], w.length > 2 ? w[2] : "");
                    } else if (w[0].equals("select") && w.length == 3 && w[2].matches("\\d+")) {
                        host.select(w[1], Integer.parseInt(w[2]));
                    } else if (w[0].equals("location") && w.length == 3) {
                        host.location(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                    } else if (w[0].equals("sms") && w.length == 3) {
                        host.sms(w[1], w[2]);
                    } else if (w[0].equals("push") && w.length > 1) {
                        host.push(line.substring(4).trim());
                    } else if (w[0].equals("notification") && w.length == 1) {
                        host.tapNotification();
                    } else if (w[0].equals("expire") && w.length == 1) {
                        host.server.forgetTokens();
                    } else if (w[0].equals("publish") && w.length == 1) {
                        host.server.publishContentUpdate();
                    } else if (w[0].equals("swipe") && w.length > 1) {
                        host.swipe(line.substring(5).trim());
                    } else if (w[0].equals("contact") && w.length == 3) {
                        // The whole line is split again without a limit: the name is one word and
                        // every later word is a number, e.g. "contact Ann 0300 0311" gives Ann
                        // with two numbers.
                        String[] a = line.split("\\s+");
                        host.contact(a[1], Arrays.copyOfRange(a, 2, a.length));
                    } else if (w[0].equals("pick") && w.length > 1) {
                        host.pick(line.substring(4).trim());
                    } else if (w[0].equals("back") && w.length == 1) {
                        host.back();
                    } else if (w[0].equals("rotate") && w.length == 1) {
                        host.rotate();
                    } else if (w[0].equals("shot") && w.length > 1) {
                        host.shot(new File(line.substring(4).trim()));
                        System.out.println("saved " + line.substring(4).trim());
                    } else {
                        System.out.println(USAGE);
                        // Skips printing the screen after the usage text.
                        continue;
                    }
                } catch (Exception | AssertionError e) {
                    // the app's own frames tell where it failed
                    for (Throwable t = e; t != null; t = t.getCause()) {
                        // Each throwable in the cause chain is printed, followed only by its
                        // frames from the app's package.
                        System.out.println("! " + t);
                        for (StackTraceElement el : t.getStackTrace()) {
                            if (el.getClassName().startsWith("com.obrivex.waridmobileapp.")
                                    && !el.getClassName().matches(".*\\.App(Host|Console)\\b.*")) {
                                System.out.println("!   at " + el);
                            }
                        }
                    }
                }
                // The screen is printed after every handled command, including one that failed.
                System.out.print(host.screen());
            }
        } finally {
            // The host is closed on quit, at the end of input, or when an error escapes the loop.
            host.close();
        }
    }
}
