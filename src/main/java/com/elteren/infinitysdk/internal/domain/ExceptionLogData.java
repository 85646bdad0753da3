package com.elteren.infinitysdk.internal.domain;

/**
 * A failure written to the SDK log; toString is the line written to the day's SDKLOG file.
 */
public class ExceptionLogData {

    /**
     * Taken when the object is built, not when the line is written; milliseconds since the epoch.
     */
    private final long time = System.currentTimeMillis();
    private final String message;

    public ExceptionLogData(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return time + " error : " + message;
    }
}
