/*
 * Wall-clock stopwatch: start() creates an instance stamped with the current time, and reset()
 * restamps it and returns it for chaining. The print methods write the elapsed time to standard
 * output, followed by the message.
 */
package com.sollezo.utils;

import java.util.concurrent.TimeUnit;

public class TimeWatch {
    private long startTimeMillis;

    private TimeWatch() {
        reset();
    }

    public static TimeWatch start() {
        return new TimeWatch();
    }

    public TimeWatch reset() {
        startTimeMillis = System.currentTimeMillis();
        return this;
    }

    private long elapsedMillis() {
        return System.currentTimeMillis() - startTimeMillis;
    }

    private long elapsedTime(TimeUnit unit) {
        // TimeUnit.convert truncates, so 59,999 ms reads as 0 minutes and 59 seconds; micro and
        // nano values are the millisecond count scaled up, with no finer precision.
        return unit.convert(elapsedMillis(), TimeUnit.MILLISECONDS);
    }

    public void printTime(String message) {
        // Each figure reads the clock separately, so the printed units can differ slightly from
        // one another.
        long elapsedTimeMin = elapsedTime(TimeUnit.MINUTES);
        long elapsedTimeSec = elapsedTime(TimeUnit.SECONDS);
        long elapsedTimeMillis = elapsedMillis();
        long elapsedTimeMicroSec = elapsedTime(TimeUnit.MICROSECONDS);
        long elapsedTimeNanoSec = elapsedTime(TimeUnit.NANOSECONDS);

        System.out.println("\n\n Estimated Time in MIN: " + elapsedTimeMin);
        System.out.println("\n\n Estimated Time in SEC: " + elapsedTimeSec);
        System.out.println("\n\n Estimated Time in MS : " + elapsedTimeMillis);
        System.out.println("\n\n Estimated Time in MICRO: " + elapsedTimeMicroSec);
        System.out.println("\n\n Estimated Time in NANO: " + elapsedTimeNanoSec);
        System.out.println("\n\n " + message);
    }

    public void printMillis(String message) {
        long elapsedTimeMillis = elapsedMillis();

        System.out.println("\n\n Estimated Time in MS : " + elapsedTimeMillis);
        System.out.println("\n\n " + message);
    }
}
