/*
 * Lets a registered user confirm their account by entering the activation code, or ask the server
 * to send the code again. verifyCodeMethod and sendCodeAgain are click handlers. Each reads stored
 * credentials from the "StartupInfo" preferences, shows the progress bar and starts an AsyncTask.
 * The task posts a JSON envelope of "Action" and "Data" to serverURL off the UI thread, then
 * parses the reply's "success" and "message" on the UI thread and shows the message in a dialog. A
 * successful verification saves "isActivated" and starts MainActivity. Both tasks write the
 * activity's shared request, reply and postResponse fields.
 */
package org.ixlenia.app.appcodedistributor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class AccountActivation extends ActionBarActivity {
    EditText ET_Code;
    ProgressBar bar;
    TextView DT_EMAIL;
    /**
     * Endpoint for every request from this activity. It is taken from the JVM system property
     * "serverURL" when set, otherwise the built-in default, and is read once when the class loads.
     */
    private static final String serverURL = System.getProperty("serverURL", "http://203.0.113.10/DistributorIndex.php");
    ActivateAccountNowTask mAccountActivationTask;
    ResendCodeNowTask mResendActivationCodeTask;
    /**
     * Preferences file shared with Home and MainActivity. Here it supplies Username, Password, ID
     * and name, and receives the isActivated flag.
     */
    private static final String PREFERENCE_STARTUP_FILE = "StartupInfo";
    private static final int PREFERENCE_MODE_PRIVATE = MODE_PRIVATE;
    private SharedPreferences preferenceSettingsStartUpInfo;
    private SharedPreferences.Editor preferenceEditorStartUpInfo;
    /**
     * Raw reply body of the most recent request, written by whichever task ran last; a failed
     * request sets it to null.
     */
    String postResponse;

    /**
     * Content type attached to every POST body built by the tasks' post methods.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Request pieces and parsed reply are outer fields, not task locals, so both tasks overwrite
     * the same objects on each run.
     */
    private JSONObject data = null;
    private JSONObject prepareTransaction = null;
    private JSONObject response = null;
    private String action = null;

    /**
     * Single OkHttp client reused by both tasks for all calls from this activity.
     */
    OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // The title and action bar are hidden so the activation layout uses the whole screen.
        actionBar.hide();
        setContentView(R.layout.activity_account_activation);
        ET_Code = (EditText) findViewById(R.id.verficationCode);
        DT_EMAIL = (TextView) findViewById(R.id.dt_emailAddress);
        bar = (ProgressBar) findViewById(R.id.activation_progress);
        // Shows the stored username in the email field; an empty string appears when registration
        // saved none.
        String email = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getString("Username","");
        DT_EMAIL.setText(email);
        // Editor kept as a field; onPostExecute fetches a fresh editor before writing isActivated.
        preferenceSettingsStartUpInfo = getSharedPreferences(PREFERENCE_STARTUP_FILE,PREFERENCE_MODE_PRIVATE);
        preferenceEditorStartUpInfo = preferenceSettingsStartUpInfo.edit();
    }

    /**
     * Empty override consumes the back key, so pressing back cannot leave this screen.
     */
    @Override
    public void onBackPressed(){
    }

    /**
     * Checks connectivity first, then requires more than three characters: "123" shows the toast,
     * while "1234" proceeds. The typed code is hashed with MD5, so the server receives the
     * 32-digit hex digest, not the text itself.
     */
    public void verifyCodeMethod(View v){

        if(isInternet(getApplicationContext())) {
            if(ET_Code.getText().length() > 3){
                String code = MD5(ET_Code.getText().toString());
                bar.setVisibility(View.VISIBLE);
                // ID falls back to 0 and the credentials to empty strings when nothing was stored
                // for them.
                int ownerID = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getInt("ID",0);
                String ownerUserName = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getString("Username","");
                String ownerPassword = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getString("Password","");
                mAccountActivationTask = new ActivateAccountNowTask(ownerID,ownerUserName,ownerPassword,code);
                // An AsyncTask instance can execute only once, so every tap builds a new task.
                mAccountActivationTask.execute((Void) null);
            } else {
                Toast.makeText(getApplicationContext(),"Incorrect Code. Try Again!",Toast.LENGTH_LONG).show();
                ET_Code.requestFocus();
            }
        } else {
            Toast.makeText(getApplicationContext(),"Internet Required",Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Sends the VerifyActivationCode action with the user's ID, name, password and hashed code,
     * then reports the server's answer and marks the account activated on success.
     */
    public class ActivateAccountNowTask extends AsyncTask<Void,Void,String>{

        private final int userID;
        private final String userName;
        private final String userPassword;
        private final String Code;
        private String responseMessage;

        ActivateAccountNowTask(int id,String username,String userpassword,String activationcode){
            this.userID = id;
            this.userName = username;
            this.userPassword = userpassword;
            this.Code = activationcode;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Writes the activity's shared action and data fields, so a resend task running at
                // the same time can overwrite them.
                action = "VerifyActivationCode";
                data=new JSONObject();
                data.put("userID",this.userID);
                data.put("userName",this.userName);
                data.put("userPassword",this.userPassword);
                data.put("ActivationCode",this.Code);
                prepareTransaction = new JSONObject();
                prepareTransaction.put("Action",action);
                prepareTransaction.put("Data",data);
                // Every single quote in the serialized JSON is doubled before posting, so a name
                // such as O'Neil travels as O''Neil.
                postResponse = post(prepareTransaction.toString().replaceAll("'","''"));
            }
            catch (Exception e){
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"Sorry! Error in Sending Request",Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
                // A null result is what onPostExecute receives after a failed request.
                postResponse = null;
            }
            return postResponse;
        }

        @Override
        protected void onPostExecute(final String postResponse){

            View promptsView;
            LayoutInflater layoutInflater = LayoutInflater.from(AccountActivation.this);
            promptsView = layoutInflater.inflate(R.layout.alert_dialog,null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccountActivation.this);
            alertDialogBuilder.setView(promptsView);
            TextView msg = (TextView) promptsView.findViewById(R.id.dt_alert_message);
            // The bar is hidden before parsing, so it disappears after success, a refusal or a
            // parse error alike.
            bar.setVisibility(View.GONE);

            try{
                response = new JSONObject(postResponse);
                // The reply must be JSON with an integer "success" and a string "message". A value
                // of 1 means accepted; any other value shows the message as a refusal.
                if(response.getInt("success") == 1){
                    responseMessage = response.getString("message");
                    preferenceSettingsStartUpInfo = getSharedPreferences(PREFERENCE_STARTUP_FILE,PREFERENCE_MODE_PRIVATE);
                    preferenceEditorStartUpInfo = preferenceSettingsStartUpInfo.edit();
                    preferenceEditorStartUpInfo.putBoolean("isActivated",true);
                    // commit writes synchronously and reports whether the write succeeded.
                    // MainActivity is started only then, so a failed save leaves the user on this
                    // screen and not yet activated.
                    boolean sucessfullySaved = preferenceEditorStartUpInfo.commit();
                    if(sucessfullySaved){
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        // MainActivity now finds isActivated and isRegistered and routes on to
                        // Home. The status dialog below is still built on this activity.
                        startActivity(intent);
                    }
                    msg.setText(responseMessage);
                    alertDialogBuilder.setNeutralButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).setTitle("Status");
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                else{
                    responseMessage = response.getString("message");
                    msg.setText(responseMessage);
                    // The refusal dialog can be dismissed by touching outside it and keeps the
                    // user here to retry or resend.
                    alertDialogBuilder.setCancelable(true).setNegativeButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).setTitle("Status");

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
            catch(Exception e){
                // Reached for a null reply, a body that is not JSON, or a missing "success" or
                // "message" key.
                Toast.makeText(getApplicationContext(),"Sorry! Error in Sending Request",Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        /**
         * Blocks until the whole reply arrives, so it may only be called from doInBackground. The
         * body is returned whatever the HTTP status code, and the JSON parsing in onPostExecute
         * decides the outcome.
         */
        public String post(String json) throws IOException {
            RequestBody body = RequestBody.create(JSON, json);
            Request request = new Request.Builder()
                    .url(serverURL)
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            return response.body().string();
        }

    }

    /**
     * Unlike verifyCodeMethod, this needs no input. It sends the stored username, password and
     * name so the server can mail a new code.
     */
    public void sendCodeAgain(View v){

        if(isInternet(getApplicationContext())) {
            bar.setVisibility(View.VISIBLE);
            String ownerUserName = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getString("Username","");
            String ownerPassword = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getString("Password","");
            String name = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getString("name","");
            mResendActivationCodeTask = new ResendCodeNowTask(ownerUserName,ownerPassword,name);
            mResendActivationCodeTask.execute((Void) null);
        } else {
            Toast.makeText(getApplicationContext(),"Internet Required",Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Posts the SendActivationCode action without an ID or code. A successful reply only shows the
     * message; no preference is changed.
     */
    public class ResendCodeNowTask extends AsyncTask<Void,Void,String>{

        private final String userName;
        private final String userPassword;
        private final String Name;
        private String responseMessage;

        ResendCodeNowTask(String username,String userpassword,String name){
            this.userName = username;
            this.userPassword = userpassword;
            this.Name = name;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Shares the same outer request fields as the verification task.
                action = "SendActivationCode";
                data=new JSONObject();
                data.put("userName",this.userName);
                data.put("userPassword",this.userPassword);
                data.put("Name",this.Name);
                prepareTransaction = new JSONObject();
                prepareTransaction.put("Action",action);
                prepareTransaction.put("Data",data);
                // Same quote doubling as in the verification task.
                postResponse = post(prepareTransaction.toString().replaceAll("'","''"));
            }
            catch (Exception e){
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"Sorry! Error in Sending Request",Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
                postResponse = null;
            }
            return postResponse;
        }

        @Override
        protected void onPostExecute(final String postResponse) {

            View promptsView;
            LayoutInflater layoutInflater = LayoutInflater.from(AccountActivation.this);
            promptsView = layoutInflater.inflate(R.layout.alert_dialog,null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccountActivation.this);
            alertDialogBuilder.setView(promptsView);
            TextView msg = (TextView) promptsView.findViewById(R.id.dt_alert_message);
            bar.setVisibility(View.GONE);

            try{
                response = new JSONObject(postResponse);
                // Success here means only that a new code was issued; the user still has to enter
                // it and tap verify.
                if(response.getInt("success") == 1){
                    responseMessage = response.getString("message");
                    msg.setText(responseMessage);
                    alertDialogBuilder.setNeutralButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).setTitle("Status");
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                else{
                    responseMessage = response.getString("message");
                    msg.setText(responseMessage);
                    alertDialogBuilder.setCancelable(true).setNegativeButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).setTitle("Status");

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
            catch(Exception e){
                // Covers a null reply, malformed JSON and missing keys, as in the verification
                // task.
                Toast.makeText(getApplicationContext(),"Sorry! Error in Sending Request",Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        /**
         * Synchronous call, so only run it from doInBackground; the reply body is returned for any
         * HTTP status.
         */
        public String post(String json) throws IOException {
            RequestBody body = RequestBody.create(JSON, json);
            Request request = new Request.Builder()
                    .url(serverURL)
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            return response.body().string();
        }

    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex digits, or null if the
     * algorithm is unavailable.
     */
    public String MD5(String md5) {
        String s = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes(Charset.forName("UTF-8")));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 0x100 forces three hex digits, and substring(1,3) keeps the low two
                // with any leading zero: byte 0x0A gives 0x10A, then "10a", then "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            s = sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
        }
        return s;
    }

    /**
     * True only when an active network exists and reports both available and connected. With no
     * active network, for example in airplane mode, it returns false. It does not prove the server
     * can be reached.
     */
    private boolean isInternet(Context context) {

        ConnectivityManager conectivtyManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        Boolean isConnected;

        if ((conectivtyManager.getActiveNetworkInfo() != null) && conectivtyManager.getActiveNetworkInfo().isAvailable()
                && conectivtyManager.getActiveNetworkInfo().isConnected()) {
            isConnected = true;

        } else {
            isConnected = false;
        }
        return isConnected;
    }

}
