/*
 * Home screen that loads a list of video URLs into a static list, opens VideosActivity when the
 * banner is tapped, and reacts to connectivity and SDK events. callVideosApi runs once per
 * onCreate, empties mVideoList and fills it asynchronously, so VideosActivity sees only the URLs
 * that arrived before it opened. While in the foreground the activity registers a connectivity
 * receiver and an SDK action receiver in onResume and removes both in onPause or onStop.
 * Connectivity callbacks call SingletonClass.startFreegWithCampaignDetails when a connection is
 * present and show a toast when it is lost. Back and the menu item both lead to the logout
 * confirmation.
 */
package com.evdelia.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evdelia.app.model.NetworkListener;
import com.evdelia.app.model.VideoLinks;
import com.evdelia.app.network.GetDataService;
import com.evdelia.app.network.RetrofitClientInstance;
import com.evdelia.app.notification.SingletonClass;
import com.evdelia.app.receiver.BroadCastReceiver;
import com.evdelia.app.receiver.ConnectivityReceiver;
import com.evdelia.app.receiver.MyApplication;
import com.crashlytics.android.Crashlytics;
import com.elteren.infinitysdk.InfinitySdk;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeScreenActivity extends AppCompatActivity implements NetworkListener, ConnectivityReceiver.ConnectivityReceiverListener {

    ImageView mBannerCampaign;
    BroadCastReceiver sdkReceiver;
    ConnectivityReceiver connectivityReceiver;
    /**
     * Public and static so VideosActivity can read it directly; it outlives this activity and is
     * shared by every instance.
     */
    public static List<String> mVideoList= new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        // The fetch is queued before the banner listener exists; a tap before the reply arrives
        // opens VideosActivity with an empty list.
        callVideosApi();

        mBannerCampaign= findViewById(R.id.banner_campaign);
        mBannerCampaign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeScreenActivity.this, VideosActivity.class));
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu (Menu menu){
        getMenuInflater().inflate(R.menu.logout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){

        if(item.getItemId() == R.id.logout)
        {
            logout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void logout()
    {
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setMessage("Are you sure? you want to Logout!");
        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Wipes the whole AUTHENTICATION_FILE_NAME file; commit() finishes writing before
                // System.exit ends the process.
                SharedPreferences.Editor editor= getSharedPreferences("AUTHENTICATION_FILE_NAME",MODE_PRIVATE).edit();
                editor.clear();
                editor.commit();
                startActivity(new Intent(HomeScreenActivity.this, WelcomeScreenActivity.class));
                System.exit(0);
                finish();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog= builder.create();
        alertDialog.show();

    }

    /**
     * Back does not leave this screen directly; it opens the logout dialog instead.
     */
    @Override public void onBackPressed() {
        logout();
    }

    @Override protected void onResume() {
        super.onResume();
        // A new receiver is created and registered on every resume; onPause unregisters it and
        // nulls the field, so each resume starts from a fresh pair.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, intentFilter);
        // Hands this activity to MyApplication as its connectivity listener.
        MyApplication.getInstance().setConnectivityListener(this);
        InfinitySdk infinitySdk = InfinitySdk.getSdk();
        infinitySdk.setActivity(this);
        // The action name includes the package name, so only this app's SDK user-action broadcasts
        // match this filter.
        String filter = getPackageName() + ".infinitysdk.USER_ACTION";

        IntentFilter sdkFilter = new IntentFilter(filter);
        sdkReceiver = new BroadCastReceiver();
        // This activity is set as the receiver's event listener.
        sdkReceiver.setOnEventListener(this);
        registerReceiver(sdkReceiver, sdkFilter);
        SingletonClass.getInstance().checkForWifi(getApplicationContext());
    }

    public void callVideosApi(){
        final ProgressDialog progressDialog=new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // Emptied before the request so that a failed fetch leaves no stale URLs from an earlier
        // load.
        mVideoList.clear();
        GetDataService service = RetrofitClientInstance.getRetrofitInstance().create(GetDataService.class);
        Call<VideoLinks> call = service.getVideoLinks("http://test.api-host.example/demo/http_videos.json");
        try {
            call.enqueue(new Callback<VideoLinks>() {
                @Override public void onResponse(Call<VideoLinks> call, Response<VideoLinks> response) {
                    progressDialog.dismiss();
                    try {
                        // An error reply gives a null body, so reading it throws and the catch
                        // reports the failure; URLs are appended, which relies on the clear above.
                        mVideoList.addAll(response.body().getUrls());
                    }catch (Exception e)
                    {
                        Log.d("catch", "failure Video API call: " + e.getMessage());
                        // Crashlytics records the exception as non-fatal, and the user sees the
                        // same toast as in onFailure.
                        Crashlytics.logException(e);
                        Toast.makeText(HomeScreenActivity.this, "fetching video url link has failed..", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override public void onFailure(Call<VideoLinks> call, Throwable t) {
                    progressDialog.dismiss();
                    Toast.makeText(HomeScreenActivity.this, "fetching video url link has failed..", Toast.LENGTH_SHORT).show();
                    Log.d("failure", "failure  Video API call: " + t.getMessage());
                }
            });
        }catch (Exception e)
        {
            Crashlytics.logException(e);
            Log.d("catch", "exception on API call: " + e.getMessage());
        }
    }

    /**
     * Starts startFreegWithCampaignDetails when connected; otherwise it only tells the user the
     * data connection was lost.
     */
    @Override public void onMobileDataConnectionChanged(boolean isConnected) {
        if (isConnected) {
            SingletonClass.getInstance().startFreegWithCampaignDetails();
        } else {
            Toast.makeText(HomeScreenActivity.this, "Mobile data connection lost.", Toast.LENGTH_SHORT).show();
        }

    }

    @Override public void onNetworkChanged() {
        SingletonClass.getInstance().startFreegWithCampaignDetails();
    }

    @Override public void mobileDataHasStarted() {
        // Checks the current connection state itself before starting, rather than assuming the
        // event means a connection exists.
        if (ConnectivityReceiver.isConnected()) {
            SingletonClass.getInstance().startFreegWithCampaignDetails();
        }else
        {
            Toast.makeText(HomeScreenActivity.this, "Mobile data connection lost.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override protected void onStop() {
        super.onStop();
        // The null checks make this a no-op after onPause has already unregistered; unregistering
        // the same receiver twice would throw IllegalArgumentException.
        if (sdkReceiver != null) {
            unregisterReceiver(sdkReceiver);
            sdkReceiver = null;
        }
        if (connectivityReceiver != null){
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    @Override protected void onPause() {
        super.onPause();

        // Undoes the registrations made in onResume; nulling the fields keeps onStop from
        // unregistering them again.
        if (sdkReceiver != null) {
            unregisterReceiver(sdkReceiver);
            sdkReceiver = null;
        }

        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }
}
