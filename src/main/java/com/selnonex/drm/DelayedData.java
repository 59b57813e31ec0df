/*
 * Holds a byte array with start and end indices, plus a deadline in System.nanoTime() units, so it
 * can wait in a delay queue until that time passes. Items are ordered by deadline alone.
 */
package com.selnonex.drm;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DelayedData implements Delayed {
    private long deadline;
    public byte[] payload;
    public int start;
    public int end;

    public DelayedData(long deadline, byte[] payload, int start, int end) {
        this.payload = payload;
        this.deadline = deadline;
        this.start = start;
        this.end = end;
    }

    public static DelayedData create(long deadline, byte[] payload, int start, int end) {
        return new DelayedData(deadline, payload, start, end);
    }


    @Override
    public long getDelay(TimeUnit unit) {
        // The delay turns negative once the deadline has passed. A deadline of nanoTime() +
        // 1,000,000 reads as about 1 ms in MILLISECONDS.
        return unit.convert(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    public int compareDeadline(Delayed obj) {
        // A null argument, or one that is not a DelayedData, makes this item compare as greater.
        if (obj == null || !(obj instanceof DelayedData)) {
            return 1;
        }

        if (obj == this) {
            return 0;
        }

        DelayedData other = (DelayedData) obj;
        // The sign of the difference decides: deadlines 5 against 9 give -1, and 9 against 5 give
        // 1.
        return deadline - other.deadline > 0 ? 1 : deadline - other.deadline == 0 ? 0 : -1;
    }

    @Override
    public int compareTo(Delayed o) {
        return this.compareDeadline(o);
    }
}
