/*
 * Starts a background quota fetch for the SDK's current best campaign and closes at once, whether
 * the activity is created or reused through a new intent, so it never shows a UI of its own.
 * UserAccessDataFetcher reads the campaign's access data and reports the remaining quota, or quota
 * expiry, through a toast and an SDK broadcast.
 */
package com.elteren.infinitysdk.internal.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.domain.AccessData;
import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.domain.ExceptionLogData;
import com.elteren.infinitysdk.internal.http.APIImpl;
import com.elteren.infinitysdk.internal.service.FreeGQuotaFetcher;
import com.elteren.infinitysdk.internal.utils.AppConstants;

import java.io.IOException;
import java.lang.annotation.Annotation;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showQuotaNotification();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showQuotaNotification();
    }

    private void showQuotaNotification()
    {
        FreeGQuotaFetcher quotaFetcher = new FreeGQuotaFetcher();
        // The thread pool executor lets the fetch run in parallel with other AsyncTasks. finish()
        // right after does not cancel it, since the task does not depend on this activity.
        quotaFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,InfinitySdk.getSdk().getBestCampaign());
        finish();


    }

    /**
     * This fetches information from the freeg servers on a background thread.
     */
    static class UserAccessDataFetcher extends AsyncTask<Campaign, Void, AccessData> {

        private AccessData data;

        @Override
        protected AccessData doInBackground(Campaign... campaigns) {
            try {
                // Only the first campaign passed to execute is used.
                Call<AccessData> call = APIImpl.getAccessDataService(campaigns[0]).getAccessData();
                Response<AccessData> accessDataResponse = call.execute();
                if (accessDataResponse.isSuccessful()) {
                    data = accessDataResponse.body();
                } else { // even if access data fails it has data.
                    // A non-success response still carries an AccessData body, so it is parsed
                    // with the same Gson converter. The base url only lets the Retrofit builder
                    // build, and no request is sent to it.
                    data = (AccessData) new Retrofit.Builder()
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl("http://" + campaigns[0].getCmpId() + "/")
                            .client(InfinitySdk.getSdk().getOkClientWithProxy())
                            .build()
                            .responseBodyConverter(AccessData.class, new Annotation[0])
                            .convert(accessDataResponse.errorBody()
                            );
                }
            } catch (IOException e) {
                Log.w("InfinitySdk", "Could not fetch usage data ", e);
            }
            // Returns null when the call threw an IOException.
            return data;
        }

        @Override
        protected void onPostExecute(AccessData accessData) {
            super.onPostExecute(accessData);
            try {
                // The remaining quota is initial minus usage: an initial quota of 500 with a usage
                // of 120 shows "Quota is 380". A null result or a non-zero error code is reported
                // as expired with code "201".
                if (data != null && data.getError() == 0) {
                    Toast.makeText(InfinitySdk.getSdk().getAppContext(), "Quota is " +
                            (data.getQuota().getInitialQuota() - data.getQuota().getUsage()), Toast.LENGTH_LONG).show();
                    InfinitySdk.getSdk().sendBroadcast(AppConstants.CODE_QUOTA_LEFT,"Quota Left",
                            String.valueOf(data.getQuota().getInitialQuota() - data.getQuota().getUsage()));
                }
                else{
                    Toast.makeText(InfinitySdk.getSdk().getAppContext(), "Quota expired!", Toast.LENGTH_LONG).show();
                    InfinitySdk.getSdk().sendBroadcast("201","Quota Expired",null );
                }

            }
            catch (Exception e){
                Log.d("InfinitySdk", "exception at user access data : "+e.getMessage());

                // Any exception while reporting, such as a null quota object, is logged and then
                // tears down the SDK.
                if(InfinitySdk.getSdk()!=null) {
                    ExceptionLogData logData = new ExceptionLogData("user quots expired. ");
                    InfinitySdk.getSdk().writeToExceptionLog(logData);
                    InfinitySdk.getSdk().sendLogToServer();
                    InfinitySdk.getSdk().tearDownSdk();
                }
            }

        }
    }

}
