package com.elteren.infinitysdk.internal.domain;

/**
 * One event of the SDK log; toString is the line written to the day's SDKLOG file.
 */
public class LogData {

    private final String event;
    private final String time;
    private final String udid;
    private final String token;
    private final String campaignId;
    private final String level;
    private final String message;

    public LogData(String event, String time, String udid, String token, String campaignId, String level,
                   String message) {
        this.event = event;
        this.time = time;
        this.udid = udid;
        this.token = token;
        this.campaignId = campaignId;
        this.level = level;
        this.message = message;
    }

    /**
     * Nulls print as "null", e.g. "1 info [start] udid=device1 token=null campaign=null : before
     * the campaign".
     */
    @Override
    public String toString() {
        return time + " " + level + " [" + event + "] udid=" + udid + " token=" + token
                + " campaign=" + campaignId + " : " + message;
    }
}
