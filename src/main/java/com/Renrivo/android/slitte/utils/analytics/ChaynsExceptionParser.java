package com.Renrivo.android.slitte.utils.analytics;

import com.google.android.gms.analytics.ExceptionParser;

/**
 * Describes an uncaught exception for Google Analytics' exception reports: thread, exception and where it was thrown.
 */
public class ChaynsExceptionParser implements ExceptionParser {

    @Override
    public String getDescription(String threadName, Throwable throwable) {
        // Appending the throwable adds its toString(), which is the class name and message.
        StringBuilder description = new StringBuilder("Thread: ").append(threadName)
                .append(", Exception: ").append(throwable);
        // The trace can be empty for exceptions created without one. In that case no location is
        // added.
        StackTraceElement[] trace = throwable.getStackTrace();
        if (trace.length > 0) {
            // Only the top frame is added, for example "Thread: main, Exception:
            // java.lang.IllegalStateException: x at a.B.c(B.java:10)".
            description.append(" at ").append(trace[0]);
        }
        return description.toString();
    }
}
