/*
 * Shows the signed-in user's active campaigns in a pull-to-refresh list and offers logout. callApi
 * reads the token stored in the AUTHENTICATION_FILE_NAME preferences and queues an asynchronous
 * Retrofit request. Its callback keeps only entries whose status is ACTIVE and binds them to a
 * fresh CampaignAdapter. The first load runs from onCreate and every swipe repeats it, and both
 * callbacks dismiss the progress dialog and stop the refresh spinner. A confirmed logout and a
 * non-network failure clear the stored preferences, open WelcomeScreenActivity and end the
 * process, while an unreadable reply only offers the logout dialog.
 */
package com.evdelia.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evdelia.app.adapter.CampaignAdapter;
import com.evdelia.app.model.HomeResponseModel;
import com.evdelia.app.network.GetDataService;
import com.evdelia.app.network.RetrofitClientInstance;
import com.elteren.infinitysdk.InfinitySdk;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CampaignListActivity extends AppCompatActivity {

    /**
     * Backing list shared with the adapter; callApi clears and refills this same instance rather
     * than replacing it.
     */
    ArrayList<HomeResponseModel> mCampaignList = new ArrayList<>();
    CampaignAdapter mCampaignAdapter;
    RecyclerView mRecyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mRecyclerView= findViewById(R.id.campign_recycerview);
        mSwipeRefreshLayout=findViewById(R.id.swipe_refresh);
        // mSwipeRefreshLayout has to be found before this call, because both callbacks stop its
        // spinner.
        callApi();

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                callApi();
            }
        });
    }

    /**
     * Only the positive button clears credentials; "No" just closes the dialog and keeps the
     * session.
     */
    public void logout()
    {
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setMessage("Are you sure? you want to Logout!");
        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // clear() drops every key in this preference file, not just the token, and
                // commit() writes synchronously, so the wipe is stored before System.exit stops
                // the process.
                SharedPreferences.Editor editor= getSharedPreferences("AUTHENTICATION_FILE_NAME",MODE_PRIVATE).edit();
                editor.clear();
                editor.commit();
                startActivity(new Intent(CampaignListActivity.this, WelcomeScreenActivity.class));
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

        @Override
        public boolean onCreateOptionsMenu (Menu menu){
        getMenuInflater().inflate(R.menu.logout, menu);
        return true;
    }

        @Override
        public boolean onOptionsItemSelected (MenuItem item){

        // The logout item comes from R.menu.logout inflated above; every other item falls through
        // to the default handling.
        if(item.getItemId() == R.id.logout)
        {
            logout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void callApi(){
        SharedPreferences credentials=getSharedPreferences("AUTHENTICATION_FILE_NAME", MODE_PRIVATE);
        String token=credentials.getString("token", "");

        // A new dialog is shown on every call, swipes included, and only the callbacks dismiss it.
        final ProgressDialog progressDialog=new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        GetDataService service = RetrofitClientInstance.getRetrofitInstance().create(GetDataService.class);
        // The stored token goes with a "bearer " prefix alongside the full endpoint address.
        Call<ArrayList<HomeResponseModel>> call = service.getCampaignList("http://stage.api-host.example/app/campaign-service/campaign/all","bearer "+token);
        // This catch only sees errors raised while queuing the call; failures during the request
        // arrive in onFailure instead.
        try {
            call.enqueue(new Callback<ArrayList<HomeResponseModel>>() {
                // Retrofit calls onResponse for any HTTP reply, error codes included, and on
                // Android delivers it on the main thread, which lets the views be touched here
                // directly.
                @Override public void onResponse(Call<ArrayList<HomeResponseModel>> call, Response<ArrayList<HomeResponseModel>> response) {
                    Toast.makeText(CampaignListActivity.this, "successss!", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    mSwipeRefreshLayout.setRefreshing(false);
                        try {
                            // Clearing first keeps a refresh from appending duplicates; for
                            // example a reply whose three entries have statuses ACTIVE, PAUSED,
                            // ACTIVE leaves two items in the list.
                            mCampaignList.clear();
                            for (int i = 0; i < response.body().size(); i++) {
                                // An error reply has a null body, and an entry with a null status
                                // throws on equals; either case lands in the catch below.
                                if (response.body().get(i).getStatus().equals("ACTIVE")) {
                                    mCampaignList.add(response.body().get(i));
                                }
                            }

                                // The layout manager, animator and adapter are rebuilt on every
                                // successful load, so the list shown matches the latest filtered
                                // result.
                                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                                mRecyclerView.setLayoutManager(mLayoutManager);
                                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                                mCampaignAdapter = new CampaignAdapter(mCampaignList);
                                mRecyclerView.setAdapter(mCampaignAdapter);
                        }catch (Exception e)
                        {
                            // Any exception while reading the reply is treated as an expired
                            // token: the user is told so and offered the logout dialog, which
                            // clears data only if confirmed.
                            Log.d("catch", "failure API call: " + e.getMessage());
                            Toast.makeText(CampaignListActivity.this, "auth token has changed ! Please login again.", Toast.LENGTH_SHORT).show();
                            logout();
                        }

                }
                @Override public void onFailure(Call<ArrayList<HomeResponseModel>> call, Throwable t) {
                    progressDialog.dismiss();
                    mSwipeRefreshLayout.setRefreshing(false);
                    // No answer (offline, a timeout) says nothing of the token: the login stays.
                    if (!(t instanceof IOException)) {
                        // Any other failure, such as a reply that could not be converted, ends the
                        // session without asking: credentials are wiped and the welcome screen is
                        // started.
                        Toast.makeText(CampaignListActivity.this, "token needs to get refresh!", Toast.LENGTH_SHORT).show();
                        SharedPreferences.Editor editor= getSharedPreferences("AUTHENTICATION_FILE_NAME",MODE_PRIVATE).edit();
                        editor.clear();
                        editor.commit();
                        startActivity(new Intent(CampaignListActivity.this, WelcomeScreenActivity.class));
                        System.exit(0);
                        finish();
                    }

                    Log.d("failure", "failure API call: " + t.getMessage());
                }
            });
        }catch (Exception e)
        {
            Log.d("catch", "exception on API call: " + e.getMessage());
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // Hands this activity to the SDK each time it comes back to the foreground.
        InfinitySdk.getSdk().setActivity(this);
    }
}
