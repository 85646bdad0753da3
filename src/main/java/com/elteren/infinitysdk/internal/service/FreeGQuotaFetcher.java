/*
 * Fetches quota and access data for one campaign on a background thread with a blocking Retrofit
 * call. On a non-success response, the error body is decoded into AccessData with Gson, and the
 * SDK suspends the campaign and reselects, using the body's next date. An IOException broadcasts
 * an access-data-null code. On the main thread, onPostExecute broadcasts the remaining quota when
 * the data has a quota and error 0.
 */
package com.elteren.infinitysdk.internal.service;

import android.os.AsyncTask;
import android.util.Log;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.domain.AccessData;
import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.http.APIImpl;
import com.elteren.infinitysdk.internal.utils.AppConstants;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FreeGQuotaFetcher extends AsyncTask<Campaign, Void, AccessData> {
    /**
     * Set in doInBackground and read in onPostExecute. Both the success body and the decoded error
     * body land here.
     */
    private AccessData data;

    @Override
    protected AccessData doInBackground(Campaign... campaign) {

        retrofit2.Call<AccessData> call;
        Response<AccessData> response;

        try {
            // Only the first campaign argument is used. execute() blocks, which is acceptable here
            // because doInBackground runs off the main thread.
            call = APIImpl.getAccessDataService(campaign[0]).getAccessData();
            response = call.execute();
            if (response.isSuccessful()) {
                data = response.body();
            } else {
                Log.d("InfinitySDk", "access daata url ********* http://" + campaign[0].getCmpId() + "/");
                // Only used to decode the error body into AccessData
                Retrofit retrofit = new Retrofit.Builder()
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl("http://" + campaign[0].getCmpId() + "/")
                        .build();

                Converter<ResponseBody, AccessData> errorConverter =
                        retrofit.responseBodyConverter(AccessData.class, new Annotation[0]);
                // Decoded error data is kept in the field, but it reaches the quota broadcast only
                // if it carries a quota and error 0.
                data = errorConverter.convert(response.errorBody());
                if (data != null) {

                    Log.d("InfinitySdk", " usage data " + data);
                    Campaign selectedCampaign = campaign[0];
                    // The campaign is suspended until the next date from the error body.
                    InfinitySdk.getSdk().suspendAndReselectCampaign(selectedCampaign, data.getNextDate());

                }
            }
        } catch (IOException e) {
            // Both the call and the error-body conversion can throw IOException. Other exceptions
            // are not caught here.
            Log.w("InfinitySdk", "Could not fetch usage data ", e);
            if (InfinitySdk.getSdk() != null) {
                Log.d("InfinitySDk", "access data is null Access data is null at freegquotacheck ********* " + e.getMessage());
                InfinitySdk.getSdk().sendBroadcast(AppConstants.ACCES_DATA_NULL, "Access data is null at freegquotacheck", null);
            }
        }

        // Null when no request or conversion produced data.
        return data;
    }

    @Override
    protected void onPostExecute(AccessData data) {
        super.onPostExecute(data);
        if (this.data != null) {
            if ((this.data.getQuota() != null)&&(this.data.getError()==0)) {
                Log.d("InfinitySdk", this.data.toString());
                // The remaining quota is initial quota minus usage; for example, 500 and 120 give
                // "380".
                InfinitySdk.getSdk().sendBroadcast(AppConstants.CODE_QUTOA_CHECK, "Quota Left", String.valueOf(this.data.getQuota().getInitialQuota() - this.data.getQuota().getUsage()));
            }
        }


    }
}
