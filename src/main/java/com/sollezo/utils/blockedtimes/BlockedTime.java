package com.sollezo.utils.blockedtimes;

/**
 * A span during which an ad is not shown. Both bounds are kept as the configuration gives them
 * (unix seconds); BlockedAdsUtils compares them with the current time.
 */
public class BlockedTime {

    private final long startTimestamp;
    private final long endTimestamp;

    public BlockedTime(long startTimestamp, long endTimestamp) {
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }
}
