package com.sollezo.utils.blockedtimes;

import android.os.Handler;
import android.os.Looper;

import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.utils.BroadcastUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Ad configurations give blocked spans as unix timestamps in seconds. A value too large to be
 * seconds (above 10^11, i.e. after the year 5000) is taken as milliseconds, so both forms work.
 */
public class BlockedAdsUtils {

    private static final long MILLISECONDS_THRESHOLD = 100000000000L;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Timestamps that already have a pending timer. Configurations are parsed again on every
     * content update, and each parse calls startTimer for the same bounds.
     */
    private static final Set<Long> scheduledTimestamps = new HashSet<>();

    /**
     * True while now lies inside [start, end], both bounds included. A span whose end is before
     * its start blocks nothing.
     */
    public static boolean isBlocked(long startTimestamp, long endTimestamp) {
        long now = System.currentTimeMillis();
        return now >= toMillis(startTimestamp) && now <= toMillis(endTimestamp);
    }

    /**
     * At the given moment UPDATE_CONTENT is broadcast, so screens showing ads check isBlocked
     * again and hide or show them. It fires one millisecond late, so that at an end bound the
     * inclusive span is already over. Past timestamps are ignored.
     */
    public static void startTimer(final long timestamp) {
        final long delay = toMillis(timestamp) - System.currentTimeMillis() + 1;
        if (delay <= 0) {
            return;
        }

        synchronized (scheduledTimestamps) {
            if (!scheduledTimestamps.add(timestamp)) {
                return;
            }
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (scheduledTimestamps) {
                    scheduledTimestamps.remove(timestamp);
                }
                BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_CONTENT);
            }
        }, delay);
    }

    private static long toMillis(long timestamp) {
        return timestamp > MILLISECONDS_THRESHOLD ? timestamp : timestamp * 1000L;
    }
}
