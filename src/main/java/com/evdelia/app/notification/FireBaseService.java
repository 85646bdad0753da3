/*
 * Receives Firebase Cloud Messaging messages. When the data payload holds a campaign id, an
 * operator id and a domain, it points the SDK at a new base URL and adds that campaign. A message
 * missing any of the three keys changes nothing, and a notification body is only logged.
 */
package com.evdelia.app.notification;

import android.util.Log;

import com.evdelia.app.network.Constants;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elteren.infinitysdk.InfinitySdk;

public class FireBaseService extends FirebaseMessagingService {

    /**
     * Log tag for this service's messages.
     */
    String mTAG = "firebase";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(mTAG, "Message From Firebase: " + remoteMessage.getData());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(mTAG, "Message data payload: " + remoteMessage.getData());

            //checking all parameters are present or not then fetching
            if (remoteMessage.getData().containsKey(Constants.FREEG_CAMPAIGN_ID) &&
                    remoteMessage.getData().containsKey(Constants.FREEG_OP_ID) &&
                    remoteMessage.getData().containsKey(Constants.FREEG_DOMAIN)) {

                //setting base url on the SDK using params from Firebase
                String originalUrl = "http://" + remoteMessage.getData().get(Constants.FREEG_OP_ID) + "." + remoteMessage.getData().get(Constants.FREEG_DOMAIN);
                InfinitySdk.getSdk().setBaseUrl(originalUrl);

                Log.d("InfinitySdk", "New Base URL from service is : " + InfinitySdk.getSdk().getBaseUrl());

                //add campaign using campaign id
                String campaignId = remoteMessage.getData().get(Constants.FREEG_CAMPAIGN_ID);
                InfinitySdk.getSdk().addCampaign(campaignId);

            }
        }
        if (remoteMessage.getNotification() != null) {
            Log.d(mTAG, "Message Notification Body : " + remoteMessage.getNotification().getBody());
        }

    }
}
