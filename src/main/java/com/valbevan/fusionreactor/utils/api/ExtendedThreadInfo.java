/*
 * Pairs a java.lang.management ThreadInfo snapshot with priority, hash code and daemon flag read
 * from the live Thread; all are fixed at construction, and the accessors only return stored
 * values.
 */
package com.valbevan.fusionreactor.utils.api;

import java.lang.management.ThreadInfo;

public class ExtendedThreadInfo {

    private final ThreadInfo ti;
    private final StackTraceElement[] ste;
    private final long priority;
    private final int hashCode;
	private final boolean isDaemon;

    public ExtendedThreadInfo(Thread t, ThreadInfo ti) {
        this.ti = ti;
        // The stack is read once here, so getStackTrace returns the frames captured in ti, not the
        // thread's current stack.
        this.ste = ti.getStackTrace();
        if (t != null) {
            this.priority = t.getPriority();
            // Uses the Thread object's hash code rather than ti's; it stays 0 when t is null.
            hashCode = t.hashCode();
            isDaemon = t.isDaemon();
        } else {
            // No live thread available: use defaults
            this.priority = 0;
            this.hashCode = 0;
            this.isDaemon = false;
        }

    }

    public int threadHashCode() {
        return this.hashCode;
    }

    public long getPriority() {
        return this.priority;
    }

    public StackTraceElement[] getStackTrace() {
        return this.ste;
    }

    public ThreadInfo threadInfo() {
        return this.ti;
    }

    public boolean isDaemon() {
        return isDaemon;
    }

}
