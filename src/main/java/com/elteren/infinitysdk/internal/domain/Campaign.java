package com.elteren.infinitysdk.internal.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Campaign manifest served at app/manifest/{id} and kept by TinyDb as JSON. Stored campaigns are
 * compared with new ones by value.
 */
public class Campaign implements Serializable {

    /**
     * Tests store each campaign in TinyDb under "campaign" + this id, which is where the SDK looks
     * it up.
     */
    @SerializedName("cmpId")
    private String cmpId;

    /**
     * The lower number wins when several campaigns fit the SIM.
     */
    @SerializedName("priority")
    private int priority;

    @SerializedName("proxy")
    private String proxy;

    /**
     * Kept as text and compared as is with the http.proxyPort system property once FreeG is on.
     */
    @SerializedName("port")
    private String port;

    @SerializedName("registrationUrl")
    private String registrationUrl;

    /**
     * Plan of each operator, keyed by operator name.
     */
    @SerializedName("plans")
    private Map<String, Plan> plans;

    /**
     * Operator name to a map whose "mccmnc" entry lists the operator's MCC/MNC codes.
     */
    @SerializedName("opMap")
    private Map<String, Map<String, List<String>>> opMap;

    @SerializedName("usage")
    private Usage usage;

    /**
     * Set after registration; the modified user agent is the system agent, "::", then this token.
     */
    @SerializedName("token")
    private String token;

    /**
     * Until this passes, a suspended campaign is skipped when a campaign is picked; same date
     * format as Plan.
     */
    @SerializedName("nextAttemptDate")
    private String nextAttemptDate;

    /**
     * Active unless suspended; a manifest without the key is active.
     */
    @SerializedName("status")
    private boolean status = true;

    public String getCmpId() {
        return cmpId;
    }

    public int getPriority() {
        return priority;
    }

    public String getProxy() {
        return proxy;
    }

    public String getPort() {
        return port;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public Map<String, Plan> getPlans() {
        return plans;
    }

    public Map<String, Map<String, List<String>>> getOpMap() {
        return opMap;
    }

    public Usage getUsage() {
        return usage;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNextAttemptDate() {
        return nextAttemptDate;
    }

    public void setNextAttemptDate(String nextAttemptDate) {
        this.nextAttemptDate = nextAttemptDate;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * Every field counts, token and nextAttemptDate included, so a stored copy with a new token or
     * date no longer equals the manifest.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Campaign campaign = (Campaign) o;
        return priority == campaign.priority
                && status == campaign.status
                && Objects.equals(cmpId, campaign.cmpId)
                && Objects.equals(proxy, campaign.proxy)
                && Objects.equals(port, campaign.port)
                && Objects.equals(registrationUrl, campaign.registrationUrl)
                && Objects.equals(plans, campaign.plans)
                && Objects.equals(opMap, campaign.opMap)
                && Objects.equals(usage, campaign.usage)
                && Objects.equals(token, campaign.token)
                && Objects.equals(nextAttemptDate, campaign.nextAttemptDate);
    }

    /**
     * Uses the same fields as equals; keep the two lists in step.
     */
    @Override
    public int hashCode() {
        return Objects.hash(cmpId, priority, proxy, port, registrationUrl, plans, opMap, usage, token,
                nextAttemptDate, status);
    }

    /**
     * The token is left out of this text.
     */
    @Override
    public String toString() {
        return "Campaign{" +
                "cmpId='" + cmpId + '\'' +
                ", priority=" + priority +
                ", proxy='" + proxy + '\'' +
                ", port='" + port + '\'' +
                ", registrationUrl='" + registrationUrl + '\'' +
                ", plans=" + plans +
                ", opMap=" + opMap +
                ", usage=" + usage +
                ", nextAttemptDate='" + nextAttemptDate + '\'' +
                ", status=" + status +
                '}';
    }
}
