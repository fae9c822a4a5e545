package org.dorvitor.container;

/**
 * Times in milliseconds.
 */
public interface ITimer
    {
    /** @return monotonic time, only for measuring intervals */
    long getRelativeTime();
    /** @return wall-clock time */
    long getAbsoluteTime();
    /** @return wall-clock time, where some imprecision is allowed */
    long getApproximateTime();
    }
