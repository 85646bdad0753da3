/*
 * Saves a campaign to TinyDb under "campaign" plus its id. Only when the campaign differs from the
 * stored copy does it record the operator name and broadcast either a SIM-not-eligible code or a
 * new-manifest code carrying the id, ddate and data limit. A null campaign does nothing beyond the
 * log line.
 */
package com.elteren.infinitysdk.internal.rules;

import android.content.Context;
import android.util.Log;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.utils.AppConstants;
import com.elteren.infinitysdk.internal.utils.TinyDb;

public class RuleFetcher extends AppConstants {

    private RuleFetcher() {

    }

    public static void putCampaignInSharedPreference(final Context context, final Campaign campaign, boolean isFreegQuotaZero) {

        Log.d("InfinitySdk", "Storing campaign " + campaign);
        TinyDb tinyDb = new TinyDb(context);
        Campaign campaignFromPreferences = null;
        if (campaign != null) {
            String cmpKey = "campaign" + campaign.getCmpId();
            campaignFromPreferences = tinyDb.getObject(cmpKey, Campaign.class);
            if (campaignFromPreferences != null) {
                // Unless the quota is zero, the stored next attempt date is copied onto the
                // incoming campaign, so a refreshed campaign keeps its retry schedule. With zero
                // quota, the incoming date is used.
                if (!isFreegQuotaZero) {
                    campaign.setNextAttemptDate(campaignFromPreferences.getNextAttemptDate());
                }
            }
            // An unchanged campaign is neither rewritten nor broadcast again, so a repeated fetch
            // of the same data does not trigger another manifest download.
            if (!campaign.equals(campaignFromPreferences)) {
                tinyDb.putObject(cmpKey, campaign);
                Log.d("InfinitySdk", "Stored campaign " + campaignFromPreferences);
                String operatorsName = null;
                // The loop leaves the name of the last plan key visited. With no plans, the name
                // stays null.
                for (String s : campaign.getPlans().keySet()) {
                    operatorsName = s;
                    Log.d("InfinitySdk", "Keys isn plans : " + operatorsName);
                }
                Log.d("InfinitySdk", "Operator name  is : " + operatorsName);
                InfinitySdk.getSdk().setOperatorName(operatorsName);

                final Long dataAllocated;
                if (campaign.getUsage() != null) {
                    dataAllocated = campaign.getUsage().getLimit();
                } else {
                    // A campaign without usage reports a limit of 0.
                    dataAllocated = (long) 0;
                }
                Log.d("InfinitySdk", "Data Allocated : " + dataAllocated);

                String cmpId = campaign.getCmpId();
                // The ddate comes from the plan of the operator chosen above.
                String ddate = campaign.getPlans().get(operatorsName).getDdate();

                Log.d("InfinitySdk", "CampaignId and dDate : " + cmpId + " : " + ddate);
                boolean validSim = InfinitySdk.getSdk().sendBroadcastForValidSim(campaign);

                if (!validSim) {
                    InfinitySdk.getSdk().sendBroadcast(CODE_SIM_NOT_ELIGIBLE_INITIAL, "SIM not eligible", null);
                } else {
                    // The message is "cmpId:ddate" and the extra is the limit as a decimal string.
                    InfinitySdk.getSdk().sendBroadcast(CODE_NEW_MANIFEST_DOWNLOAD, cmpId + ":" + ddate, dataAllocated.toString());
                }
            }
        }
    }
}
