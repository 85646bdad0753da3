/*
 * Runs the login screen. It checks that a username, a password and a stored login URL are present,
 * then posts them through Retrofit as a password-grant token request. When a body comes back, it
 * stores the access token, a login flag and the app's signing certificate, then opens
 * HomeScreenActivity. The login URL is kept in its own preferences file, edited through an
 * options-menu dialog and mirrored in the static originalurl. Campaign extras in the launch intent
 * are saved to the campaign preferences before the singleton is told to start Freeg, and the
 * connectivity callbacks call that start again.
 */
package com.evdelia.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evdelia.app.model.LoginRequestModel;
import com.evdelia.app.model.LoginResponseModel;
import com.evdelia.app.model.NetworkListener;
import com.evdelia.app.network.GetDataService;
import com.evdelia.app.network.RetrofitClientInstance;
import com.evdelia.app.notification.BackStackTaskRemoveService;
import com.evdelia.app.notification.SingletonClass;
import com.evdelia.app.receiver.BroadCastReceiver;
import com.evdelia.app.receiver.ConnectivityReceiver;
import com.evdelia.app.receiver.MyApplication;
import com.crashlytics.android.Crashlytics;
import com.elteren.infinitysdk.InfinitySdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

//Main(1st page/Puser login) Tab activity.
public class WelcomeScreenActivity extends AppCompatActivity implements NetworkListener, ConnectivityReceiver.ConnectivityReceiverListener {

    private static final String TAG = "WelcomeScreenActivity";
    /**
     * Set by the first BACK press and cleared by a posted runnable 2000 ms later; a second press
     * inside that window kills the process.
     */
    boolean doubleBackToExitPressedOnce = false;
    private EditText mUserName, mUserPassword;
    private Button mLoginButton;
    /**
     * Static copy of the login URL, written both by login() and by saveData(), so it holds
     * whichever ran last.
     */
    public static String originalurl;
    SharedPreferences preferences;
    /**
     * Created fresh on each login() call and dismissed from the callbacks or onDestroy, which
     * nulls it; the callbacks null-check it for that reason.
     */
    ProgressDialog progressDialog;
    /**
     * Used only by callUrlConnection, which opens it on the response stream and closes it in its
     * finally block.
     */
    BufferedReader reader = null;
    /**
     * Holds the raw body read by callUrlConnection, one line per server line, each ending in a
     * newline.
     */
    String response = "";
    BroadCastReceiver sdkReceiver;
    ConnectivityReceiver connectivityReceiver;
    public static String baseUrl;
    Bundle b;
    /**
     * Static and assigned in onCreate, so saveFirebaseCampaignInfo, which writes to it, has to run
     * after that assignment.
     */
    public static SharedPreferences preferencesForCampaign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //intializeFreegSdk with Login activity context
        SingletonClass.getInstance().initializeFreegSdk(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        startService(new Intent(this, BackStackTaskRemoveService.class));

        // Preferences that receive the token, the islogin flag and the signing key on a successful
        // login; the login URL itself is stored elsewhere, in "sharedPrefs".
        preferences = this.getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE);
        preferencesForCampaign = this.getSharedPreferences("CAMPAIGN_DETAILS", Context.MODE_PRIVATE);

        mUserName = findViewById(R.id.input_email);
        mUserPassword = findViewById(R.id.input_password);
        mLoginButton = findViewById(R.id.btn_login);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();

            }
        });


        // A null bundle means a plain launch with no campaign extras, so nothing is saved or
        // started here.
        b = getIntent().getExtras();
        if (b != null) {
            //Campaign data came with the launch intent. So get campaigns from the data and start FreegSdk
            saveFirebaseCampaignInfo(b);

        }


    }

    //Validates the entered username and password .
    public void login() {

        // validate() already shows the configure-URL toast when no URL is stored, so only a
        // missing field with a URL present reaches onLoginFailed and its log upload.
        if (!validate()) {
            if (loadLoginUrl(getApplicationContext()).isEmpty()) {
                Toast.makeText(this, "Please configure the Login URL.", Toast.LENGTH_SHORT).show();
            } else {
                onLoginFailed();
            }
            return;
        }


        originalurl = loadLoginUrl(getApplicationContext());              //dynamic login url

        progressDialog = new ProgressDialog(WelcomeScreenActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Authenticating...");
        progressDialog.show();

        final String username = mUserName.getText().toString();
        final String password = mUserPassword.getText().toString();
        LoginRequestModel loginRequestModel = new LoginRequestModel();
        loginRequestModel.username = username;
        loginRequestModel.password = password;
        // Fixed client id and grant type for the resource-owner password flow; the same values are
        // passed to the Retrofit call below.
        loginRequestModel.clientId = "trusted-app";
        loginRequestModel.grantType = "password";

        try {

            // The token endpoint path is appended to the user-configured base URL, so a base
            // ending in a slash yields a double slash in the request path.
            GetDataService service = RetrofitClientInstance.getRetrofitInstance().create(GetDataService.class);
            /**HTTP request to login url **/
            Call<LoginResponseModel> callOAuth = service.getLoginResponse(loadLoginUrl(getApplicationContext()) + "/auth/realms/spring-boot-application/protocol/openid-connect/token",
                    "application/x-www-form-urlencoded",
                    username,
                    password,
                    "trusted-app",
                    "password");

            // enqueue runs the request off the main thread and delivers onResponse or onFailure
            // back on it, so the toasts and dialog calls in the callbacks touch the UI directly.
            callOAuth.enqueue(new Callback<LoginResponseModel>() {
                @Override  
                public void onResponse(Call<LoginResponseModel> call, Response<LoginResponseModel> response) {

                    try {
                        Log.d("token", "signinkey " + getSigningKey());

                        // Retrofit leaves body() null for non-2xx responses, and instanceof is
                        // false for null, so rejected credentials take the failure branch.
                        if (response.body() instanceof LoginResponseModel) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("token", response.body().getAccessToken());
                            editor.putBoolean("islogin", true);
                            // The signing key is the app's own certificate as a hex char string;
                            // it is stored beside the token so the two are written in the same
                            // edit.
                            editor.putString("signkey", getSigningKey()).apply();
                            editor.apply();
                            // onDestroy drops the dialog when the screen goes, e.g. on rotation
                            if (progressDialog != null) progressDialog.dismiss();
                            onLoginSuccess();
                        } else {
                            if (progressDialog != null) progressDialog.dismiss();
                            onLoginFailed();
                        }
                    }
                    catch (Exception e) {
                        Crashlytics.logException(e);
                        Log.d(TAG, "exception: " + e.getMessage());
                        if (progressDialog != null) progressDialog.dismiss();
                        onLoginFailed();
                    }

                    //write logs to local after login
                    SingletonClass.getInstance().writeLogDataToFile(getApplicationContext());
                    //call method to send logs to server
                    SingletonClass.getInstance().sendLogDataToServer(getApplicationContext());

                }

                @Override
                public void onFailure(Call<LoginResponseModel> call, Throwable t) {
                    // onFailure covers transport errors only, such as no network or a malformed
                    // URL, so it shows a generic toast rather than the bad-credentials one.
                    if (progressDialog != null) progressDialog.dismiss();
                    Log.d(TAG, "Exception --->" + t.getMessage());
                    Toast.makeText(WelcomeScreenActivity.this, "Something went wrong...Please try later!", Toast.LENGTH_SHORT).show();

                    //write logs to local file
                    SingletonClass.getInstance().writeLogDataToFile(getApplicationContext());
                    //call method to send logs to server
                    SingletonClass.getInstance().sendLogDataToServer(getApplicationContext());
                }
            });
        }
        catch (Exception e){
            Log.d(TAG, "Exception --->" + e.getMessage());
            // Reached if building the service or the call throws, for instance on an unparsable
            // base URL, before any callback is set up.
            progressDialog.dismiss();
            onLoginFailed();
        }
    }


    public void onLoginFailed() {
        // getBaseContext is used so the toast does not hold the activity; the button is re-enabled
        // to let the user retry.
        Toast.makeText(getBaseContext(), "Login failed! Please enter valid credential.", Toast.LENGTH_LONG).show();
        mLoginButton.setEnabled(true);

        //write logs to local file
        SingletonClass.getInstance().writeLogDataToFile(getApplicationContext());
        //call method to send logs to server
        SingletonClass.getInstance().sendLogDataToServer(getApplicationContext());
    }


    //checks for empty and valid details
    public boolean validate() {
        // Every check runs even after one fails, so both field errors and the URL toast can appear
        // together.
        boolean valid = true;

        String emailId = mUserName.getText().toString();
        String password = mUserPassword.getText().toString();


        if (emailId.isEmpty()) {
            mUserName.setError("Enter a valid email address.");
            valid = false;
        } else {
            // Clearing the error removes a message left on the field by an earlier failed attempt.
            mUserName.setError(null);
        }

        if (password.isEmpty()) {
            mUserPassword.setError("Enter a valid passeord.");
            valid = false;
        } else {
            mUserPassword.setError(null);
        }

        if (loadLoginUrl(getApplicationContext()).isEmpty()) {
            Toast.makeText(this, "Please configure the Login URL.", Toast.LENGTH_SHORT).show();
            valid = false;
        }

        return valid;

    }

    public void onLoginSuccess() {
        mLoginButton.setEnabled(true);
        try {
            // finish() removes the login screen from the back stack, so BACK from the home screen
            // does not return here.
            Intent intent = new Intent(this, HomeScreenActivity.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("Login", "exception at onloginSuccess : " + e.getMessage());
        }
    }

    /**
     * Returns an empty string when the package lookup fails; otherwise the loop keeps the last
     * entry, so with several signatures only the final one is returned.
     */
    private String getSigningKey() {
        String sig = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                sig = signature.toCharsString();
            }


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sig;
    }

   // Method to try Login using OkhttpClient

    public void callHttpUrlConnection(String username, String password, String clientId, String grantType){


        try {
            URL url = new URL("https://login-stage.example/auth/realms/spring-boot-application/protocol/openid-connect/token");
            // LinkedHashMap keeps insertion order, so the body always lists username, password,
            // client_id, grant_type.
            Map<String,Object> params = new LinkedHashMap<>();
            params.put("username", username);
            params.put("password", password);
            params.put("client_id", clientId);
            params.put("grant_type",grantType);

            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String,Object> param : params.entrySet()) {
                // The separator goes in only before the second and later pairs; for example
                // username "a b" and password "x" start the body as username=a+b&password=x, since
                // URLEncoder turns a space into '+'.
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");

            HttpURLConnection conn = InfinitySdk.getSdk().getUrlConnectionWithOkClient(url);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is the UTF-8 byte count, not the character count, so non-ASCII input is
            // declared correctly.
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setDoOutput(true);
            conn.getOutputStream().write(postDataBytes);

        }catch (Exception e){
            Crashlytics.logException(e);
            Log.d(TAG, "exception: " + e.getMessage());
        }

    }

    //Method to try Login using getUrlConnection

    public void callUrlConnection(String username,String password,String clientId,String grantType){

        try {
            Map<String,String> params = new LinkedHashMap<>();
            params.put("username", username);
            params.put("password", password);
            params.put("client_id", clientId);
            params.put("grant_type",grantType);

            String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
            data += "&" + URLEncoder.encode("client_id", "UTF-8") + "=" + URLEncoder.encode(clientId, "UTF-8");
            data += "&" + URLEncoder.encode("grant_type", "UTF-8") + "=" + URLEncoder.encode(grantType, "UTF-8");


            Log.d(TAG, " user agent from geturlconnection method " + InfinitySdk.getSdk().getModifiedUserAgent());
            // The SDK is given this activity before it hands out the connection, matching what
            // onResume does.
            InfinitySdk.getSdk().setActivity(WelcomeScreenActivity.this);
            URLConnection conn = InfinitySdk.getSdk().getUrlConnection("https://login-stage.example/auth/realms/spring-boot-application/protocol/openid-connect/token");
            // setDoOutput must be true before getOutputStream, or the connection refuses to open a
            // request body.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();

            // Get the server response

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;

            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Append server response in string
                sb.append(line + "\n");
            }

            response = sb.toString();

        } catch (Exception e) {
            Log.d(TAG, "exception on url connection: " + e);
            Crashlytics.logException(e);

        } finally {

            try {
                reader.close();
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                Log.d(TAG, "exception on file close : " + ex);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // New receiver instances are registered on every resume and unregistered in onPause, so
        // registrations never pile up across resumes.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver , intentFilter);
        // Makes this activity the target for onMobileDataConnectionChanged callbacks from the
        // connectivity receiver.
        MyApplication.getInstance().setConnectivityListener(this);

        InfinitySdk.getSdk().setActivity(WelcomeScreenActivity.this);
        // The action is prefixed with the package name so only this app's SDK broadcasts match the
        // filter.
        String action = getPackageName() + ".infinitysdk.USER_ACTION";
        IntentFilter sdkFilter = new IntentFilter(action);
        sdkReceiver = new BroadCastReceiver();
        sdkReceiver.setOnEventListener(this);
        registerReceiver(sdkReceiver, sdkFilter);

        SingletonClass.getInstance().checkForWifi(getApplicationContext());

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Nulling after unregistering matters because onPause and onStop both run;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
        // registered.
        if (sdkReceiver != null) {
            unregisterReceiver(sdkReceiver);
            sdkReceiver = null;
        }
        if (connectivityReceiver != null){
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

    }



    @Override
    protected void onPause() {
        super.onPause();
        if (sdkReceiver != null) {
            unregisterReceiver(sdkReceiver);
            sdkReceiver = null;
        }
        if (connectivityReceiver != null){
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Dismissing here avoids a leaked window when the activity is destroyed while
        // authenticating, for example on rotation.
        if (progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {

        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            // After the normal back handling, the whole process is ended rather than just this
            // activity.
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit.", Toast.LENGTH_SHORT).show();

            // The Handler is bound to the main looper, so the reset runs on the UI thread that
            // reads the flag.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }

    }

    @Override
    public void onNetworkChanged() {
        // Restarts the campaign through the singleton, which reads the details saved by
        // saveFirebaseCampaignInfo.
        SingletonClass.getInstance().startFreegWithCampaignDetails();

    }

    @Override
    public void mobileDataHasStarted() {
    }

    // Add menu item for Change Login Url
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu holds the url_setup item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.login_url, menu);
        return true;
    }

    // Handle action bar item clicks here.

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.url_setup) {
            showLoginUrlDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showLoginUrlDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Enter Login URL");
        // Not cancelable, so the dialog closes only through its Save button.
        dialog.setCancelable(false);
        try {
            final EditText loginUrlText = new EditText(getApplicationContext());

            if ((loadLoginUrl(getApplicationContext()) != "") || (loadLoginUrl(getApplicationContext()) != null)) {
                // Prefills the field with the saved URL, which is empty text when nothing has been
                // saved yet.
                loginUrlText.setText(loadLoginUrl(getApplicationContext()));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            loginUrlText.setLayoutParams(lp);
            dialog.setView(loginUrlText);

            //Action for the Save Button
            dialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty entry is not saved, so the previously stored URL stays in place.
                    if (loginUrlText.getText().toString().isEmpty()) {
                        loginUrlText.setError("Enter the valid URL");
                    } else {
                        loginUrlText.setError(null);
                        saveData(getApplicationContext(), loginUrlText.getText().toString());
                    }
                }
            });
        } catch (Exception ex) {
            Log.d(TAG, "Exception --->  " + ex.getMessage());
        }
        dialog.show();
    }

    // Method to save dynamic login url
    public static void saveData(Context context, String loginurl) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("myKey", loginurl);
        // Updating the static copy here lets code that reads originalurl see the new value without
        // reloading preferences.
        originalurl = loginurl;
        editor.apply();
    }

    public static String loadLoginUrl(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        // Returns the empty string when no URL was ever saved; login() and validate() use that to
        // detect the unconfigured state.
        return sharedPreferences.getString("myKey", "");
    }
    //Checks for network changes performed using different class .
    @Override
    public void onMobileDataConnectionChanged(boolean isConnected) {
        // On reconnect the campaign is started again; on loss the user is only told, and nothing
        // is stopped.
        if(isConnected){
             SingletonClass.getInstance().startFreegWithCampaignDetails();
        }
        else{
            Toast.makeText(this,"Mobile data connection lost.", Toast.LENGTH_SHORT).show();
        }

    }


    void saveFirebaseCampaignInfo(Bundle b){
        if (b != null){

            Log.d("notification","CampaignId and OpId in notification : " +
                    b.get("campaignId") + " : "+
                    b.get("opid") + " : "+
                    b.get("fgdomain"));


            // All three keys must be present, or nothing is stored or started; requireNonNull
            // still throws if a key is present but maps to null.
            if(b.containsKey("campaignId") && b.containsKey("opid") && b.containsKey("fgdomain")){


                Bundle campaignDetailBundle = new Bundle();
                campaignDetailBundle.putString("opid", Objects.requireNonNull(b.get("opid")).toString());
                campaignDetailBundle.putString("campaignId",Objects.requireNonNull(b.get("campaignId")).toString());
                campaignDetailBundle.putString("fgdomain",Objects.requireNonNull(b.get("fgdomain")).toString());

                /**Dynamic Freeg Url: Construct freeg url according notification payload
                 *  giving opid = 8182 and fgdomain as campaign.example the url will be : http://8182.campaign.example
                 *  **/

                baseUrl = "http://" + Objects.requireNonNull(b.get("opid")).toString() + "." + Objects.requireNonNull(b.get("fgdomain")).toString();

                SharedPreferences.Editor editor = preferencesForCampaign.edit();
                editor.putString("opid", Objects.requireNonNull(b.get("opid")).toString());
                editor.putString("campaignId",Objects.requireNonNull(b.get("campaignId")).toString());
                editor.putString("fgdomain",Objects.requireNonNull(b.get("fgdomain")).toString());
                // The derived base URL is stored with its parts so the singleton can restart
                // without rebuilding it.
                editor.putString("fgBaseUrl",baseUrl);

                editor.apply();

                // Called only after apply(), which updates the in-memory preferences at once, so
                // the singleton reads the new values.
                SingletonClass.getInstance().startFreegWithCampaignDetails();

            }
        }else{
            //write logs to local file
            SingletonClass.getInstance().writeLogDataToFile(getApplicationContext());
            //call method to send logs to server
            SingletonClass.getInstance().sendLogDataToServer(getApplicationContext());
        }
    }


    private void testFreegLocally(){
        // Points the SDK at a fixed base URL and registers a single named campaign directly,
        // without going through the saved preferences.
        InfinitySdk.getSdk().setBaseUrl("http://8282.campaign.example");
        InfinitySdk.getSdk().addCampaign("DevTest");
    }




}
