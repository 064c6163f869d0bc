package com.sollezo;

import java.util.Map;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Ends the test run when one test has run longer than LIMIT_MILLIS (a test that waits on
 * something that never comes would otherwise hold the build until CI's own time runs out),
 * printing that test's name and every thread's stack last, where a build's tail shows it.
 * Registered for surefire in pom.xml.
 */
public class HangWatch extends RunListener {

    private static final long LIMIT_MILLIS = 10 * 60 * 1000L;

    private volatile String test;
    private volatile long started;

    public HangWatch() {
        Thread watch = new Thread(this::watch, "hang-watch");
        watch.setDaemon(true);
        watch.start();
    }

    @Override
    public void testStarted(Description description) {
        test = description.getDisplayName();
        started = System.currentTimeMillis();
    }

    @Override
    public void testFinished(Description description) {
        test = null;
    }

    private void watch() {
        while (true) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            String running = test;
            if (running != null && System.currentTimeMillis() - started > LIMIT_MILLIS) {
                StringBuilder dump = new StringBuilder("HangWatch: " + running + " still runs after "
                        + LIMIT_MILLIS / 60000 + " minutes; the threads:\n");
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    dump.append('"').append(thread.getKey().getName()).append("\" ").append(thread.getKey().getState()).append('\n');
                    for (StackTraceElement frame : thread.getValue()) {
                        dump.append("    at ").append(frame).append('\n');
                    }
                }
                dump.append("HangWatch: ").append(running).append(" hangs; the run ends here.\n");
                // Straight to the process's standard error: surefire's System.err is not flushed
                // before the halt.
                try {
                    java.io.FileOutputStream err = new java.io.FileOutputStream(java.io.FileDescriptor.err);
                    err.write(dump.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    err.flush();
                } catch (java.io.IOException e) {
                    // the exit code still tells
                }
                Runtime.getRuntime().halt(3);
            }
        }
    }
}
