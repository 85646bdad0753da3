/*
 * Decides whether traffic should go through the proxy. It returns true only when the SDK has a
 * best campaign and the current time lies strictly between the adate and ddate of that campaign's
 * plan for the operator name stored in TinyDb.
 */
package com.elteren.infinitysdk.internal.rules;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.domain.Plan;
import com.elteren.infinitysdk.internal.utils.TinyDb;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RuleAnalyzer {

    private RuleAnalyzer() {

    }

    public static boolean shouldGoThroughProxy() {
        Campaign campaign = InfinitySdk.getSdk().getBestCampaign();
        return (campaign != null && isDateWithinCampaignDate(campaign));
    }

    private static boolean isDateWithinCampaignDate(Campaign campaign) {
        // The operator name is re-read from preferences on every call. If no plan exists under
        // that name, the result is false.
        Plan plan = campaign.getPlans().get(getOperatorName());
        boolean isDateWithinCampaignDate = false;

        if (plan != null) {
            String adate = plan.getAdate();
            String ddate = plan.getDdate();
            // Both dates must carry milliseconds and a numeric offset such as +0000. If a value
            // fails to parse, Joda throws IllegalArgumentException, which is not caught here.
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            DateTime utcStartDate = dateTimeFormatter.parseDateTime(adate);
            DateTime utcEndDate = dateTimeFormatter.parseDateTime(ddate);
            DateTime now = DateTime.now();
            // Both bounds are exclusive, so a time exactly at adate or ddate yields false.
            if (now.isAfter(utcStartDate) && now.isBefore(utcEndDate)) {
                isDateWithinCampaignDate = true;
            }
        }
        return isDateWithinCampaignDate;


    }

    private static String getOperatorName() {
        TinyDb tinyDb = new TinyDb(InfinitySdk.getSdk().getAppContext());
        return tinyDb.getString("operatorName");
    }
}
