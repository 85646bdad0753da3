/*
 * Holds app-wide helpers for the SDK: starting it, restoring a saved campaign, showing a resume
 * dialog, and collecting and uploading logs. When SDK initialization fails, the current logcat
 * buffer is appended to a dated file in internal storage. Matching files there are then renamed,
 * and each one is sent as an asynchronous multipart upload to the log endpoint. The methods read
 * static fields of WelcomeScreenActivity and Constants, which must be set before they run.
 */
package com.evdelia.app.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.evdelia.app.R;
import com.evdelia.app.WelcomeScreenActivity;
import com.evdelia.app.network.Constants;
import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.http.APIImpl;
import com.elteren.infinitysdk.internal.listeners.InitListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SingletonClass {

    private static SingletonClass sSoleInstance;
    private static String VTAG = "videosActvity";

    //private constructor.
    private SingletonClass() {

    }

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static SingletonClass getInstance() {
        if (sSoleInstance == null) { //if there is no instance available... create new one
            sSoleInstance = new SingletonClass();
        }

        return sSoleInstance;
    }

    public void writeLogDataToFile(Context context) {
        try {
            // logcat -d dumps the current log buffer and exits, so the read loop ends at the end
            // of the stream.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append("\n");
            }
            @SuppressWarnings("SpellCheckingInspection") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Only the date goes into the file name and the file opens in MODE_APPEND, so every
            // dump made on the same day adds to one file.
            String currentDateTime = sdf.format(new Date());

            //noinspection ConstantConditions,ConstantConditions
            try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(
                    "SDKDEMOAPPLOG" + " - " + currentDateTime + ".txt",
                    Context.MODE_APPEND)))) {

                w.write(log.toString());
                w.write("\n");
                w.close();

                Log.d(VTAG, "Writing done: " + log.toString());

            } catch (IOException e) {
                Log.e(VTAG, "File write failed ", e);
            }

        } catch (IOException e) {
            // Covers failures to start logcat or read its output; the inner handler catches file
            // errors.
            Log.d(VTAG, "Exeption at writeToLofile ------> " + e.getMessage());
        }

    }

    public void sendLogDataToServer(Context context) {
        File filesDir = context.getFilesDir();

        String[] files = filesDir.list();
        for (String filename : files) {
            // A name matches if it starts with the log prefix or ends in .txt. Any .txt file here
            // is uploaded, including uploadingapplogdata files renamed by an earlier call.
            if (filename.startsWith("SDKDEMOAPPLOG") || filename.endsWith(".txt")) {
                File file = new File(filesDir + "/" + filename);
                // The new name appends the current time in milliseconds, giving
                // uploadingapplogdata_<millis>.txt.
                File renamedFile = new File(filesDir + "/" + "uploadingapplogdata" + "_" + System.currentTimeMillis() + ".txt");

                // If the rename fails, the file is still uploaded under its old name.
                boolean success = file.renameTo(renamedFile);
                if (success) {
                    Log.d(VTAG, "File " + renamedFile + " renamed successfully");
                    SingletonClass.uploadFile(renamedFile);

                } else {
                    Log.d(VTAG, "File " + renamedFile + " could not be renamed successfully");
                    SingletonClass.uploadFile(file);
                }
            }
        }

    }

    /**
     * Wraps the file as a text/plain part named upload and posts it, with a second text/plain part
     * holding 1.1, through the SDK's register service for uploadUrl. The call runs asynchronously
     * through enqueue.
     */
    private static void uploadLogFileToServer(String uploadUrl, File file) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("text/plain"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("upload", file.getName(), requestFile);

        // finally, execute the request
        Call<ResponseBody> call = APIImpl.getRegisterService(uploadUrl).upload("", RequestBody.create(MediaType.parse("text/plain"), "1.1"), body);
        call.enqueue(new Callback<ResponseBody>() {
            @SuppressWarnings("NullableProblems")
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(VTAG, "demo app log uploadfile() successfull : " + response.code());

                // a refused upload keeps the file for the next one
                boolean deleted = response.isSuccessful() && file.delete();
                if (!deleted) {
                    Log.d(VTAG, "file  deleted from demo app uploadfile()");
                }
            }

            // On a network failure the file is kept and only the error message is logged.
            @SuppressWarnings("NullableProblems")
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(VTAG, "demo app log uploadfile() failed : ");
                Log.d(VTAG, "Exception ----> " + t.getMessage());
            }
        });


    }

    /**
     * Uploads to WelcomeScreenActivity.baseUrl plus /app/logs/ when baseUrl is set, otherwise to
     * DEFAULT_APP_LOGS.
     */
    private static void uploadFile(File file) {
        if (WelcomeScreenActivity.baseUrl != null && !WelcomeScreenActivity.baseUrl.equals(null)) {
            uploadLogFileToServer(WelcomeScreenActivity.baseUrl + "/app/logs/", file);
        } else {
            uploadLogFileToServer(Constants.DEFAULT_APP_LOGS, file);
        }
    }

    /**
     * Restores a campaign saved in WelcomeScreenActivity.preferencesForCampaign. Only when both
     * the base URL and the campaign id are stored does it set the SDK base URL and then add the
     * campaign. Any exception, including one from a null preferences object, is logged and
     * swallowed.
     */
    public void startFreegWithCampaignDetails() {
        try {
            String fgBaseUrl = WelcomeScreenActivity.preferencesForCampaign.getString(Constants.FREEG_BASE_URL, null);

            String fgCampaignId = WelcomeScreenActivity.preferencesForCampaign.getString(Constants.FREEG_CAMPAIGN_ID, null);

            //checking preference for campaign details . if present then start SDK with new base url
            if (fgBaseUrl != null && fgCampaignId != null) {
                InfinitySdk.getSdk().setBaseUrl(fgBaseUrl);
                InfinitySdk.getSdk().addCampaign(fgCampaignId);
            }
        } catch (Exception e) {
            Log.d("demoapp", "Exception : " + e.getMessage());
        }

    }

    //initialize SDK
    public void initializeFreegSdk(Activity activity) {
        InfinitySdk.getSdk();
        // The activity is handed to the SDK before initSdk runs; checkForWifi later builds its
        // dialog on the activity the SDK holds.
        InfinitySdk.getSdk().setActivity(activity);
        InfinitySdk.getSdk().initSdk(activity.getApplicationContext(), new InitListener() {
            @Override
            public void onSuccess() {
                Log.d("demoapp", "SDK initialization success.");

            }

            // The log is written to file before the upload, so the upload that follows also picks
            // up this dump.
            @Override
            public void onFailure() {
                Log.d("sdk", "SDK initialization Failed.");

                //writing log to file
                SingletonClass.getInstance().writeLogDataToFile(activity.getApplicationContext());

                //uploading the file to server
                SingletonClass.getInstance().sendLogDataToServer(activity.getApplicationContext());
            }
        });
    }

    /**
     * Shows a non-cancelable dialog only while WIFI_POPUP_SHOWING_ON_RESUME is true. context
     * supplies the message text, but the dialog is built on the SDK's stored activity, so
     * initializeFreegSdk must have set that activity first.
     */
    public void checkForWifi(Context context) {
        if (Constants.WIFI_POPUP_SHOWING_ON_RESUME) {
            //noinspection ConstantConditions,ConstantConditions
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());

            alertDialogBuilder.setMessage(context.getString(R.string.message_resume_dialog));

            alertDialogBuilder.setCancelable(false);

            alertDialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });

            // Declining dismisses the dialog and tears down the SDK; OK only dismisses it.
            alertDialogBuilder.setNegativeButton("No, thanks",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            InfinitySdk.getSdk().tearDownSdk();
                        }
                    });

            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        }
    }
}
