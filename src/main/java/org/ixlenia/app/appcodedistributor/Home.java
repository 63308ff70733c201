/*
 * Main screen after activation. It clears the app's notifications, shows the stored count of
 * remaining codes and opens the selling, transfer and purchase history screens. orderCodes shows a
 * quantity dialog; Send passes the typed text to sendProvisionalOrder. That method checks
 * connectivity, reads credentials from "StartupInfo" and runs SendProvisionalOrderTask. The task
 * posts a "ProvisionalOrder" JSON envelope to serverURL off the UI thread and shows the server's
 * message in a dialog. The task writes the activity's shared request, reply and postResponse
 * fields rather than locals.
 */
package org.ixlenia.app.appcodedistributor;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

import org.json.JSONObject;

public class Home extends ActionBarActivity {

    private SQLiteDatabaseHelper helper;
    SQLiteDatabase db;
    Cursor cursor = null;
    Cursor sumCursor = null;
    ProgressBar bar;
    TextView DT_CODES_LEFT;
    SendProvisionalOrderTask mOrderTask;
    String postResponse;
    /**
     * Endpoint for orders; the "serverURL" system property overrides the built-in default when the
     * class loads.
     */
    private static final String serverURL = System.getProperty("serverURL", "http://203.0.113.10/DistributorIndex.php");
    private static final String PREFERENCE_STARTUP_FILE = "StartupInfo";
    private static final int PREFERENCE_MODE_PRIVATE = MODE_PRIVATE;
    private SharedPreferences preferenceSettingsStartUpInfo;
    private SharedPreferences.Editor preferenceEditorStartUpInfo;

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private JSONObject data = null;
    private JSONObject prepareTransaction = null;
    private JSONObject response = null;
    private String action = null;
    /**
     * Single client reused for every order request from this screen.
     */
    OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Opening this screen removes every notification the app is currently showing.
        cancelNotification(this);
        bar = (ProgressBar) findViewById(R.id.place_order_progress);
        DT_CODES_LEFT = (TextView) findViewById(R.id.remainingCodesValue);
        // Read only here, so the label keeps the value stored when the screen was created; it
        // shows 0 if no count was saved.
        int codesLeft = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getInt("codesLeft",0);
        DT_CODES_LEFT.setText(String.valueOf(codesLeft));
    }

    public void sellingHistory(View v){

        Intent intent = new Intent(getApplicationContext(), SellingHistory.class);
        startActivity(intent);

    }

    public void sellCodes(View v){

        Intent intent = new Intent(getApplicationContext(), TransferCodes.class);
        startActivity(intent);
    }

    public void purchaseHistory(View v){

        Intent intent = new Intent(getApplicationContext(), PurchaseHistory.class);
        startActivity(intent);

    }

    /**
     * Back key is consumed, so this screen can be left only through its buttons or the exit menu
     * item.
     */
    @Override
    public void onBackPressed(){
    }

    /**
     * Static so any context can clear the app's notifications; it uses that context's
     * NotificationManager.
     */
    public static void cancelNotification(Context ctx) {

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancelAll();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean flag = true;

        // The exit item is handled here and reported as consumed; any other item goes to the
        // default handling.
        if(item.getItemId() == R.id.action_exit)
            exitApp();
        else
            flag = super.onOptionsItemSelected(item);

        return flag;
    }

    /**
     * Brings up the device home screen in a new task. This activity is not finished, so the app
     * stays in the background.
     */
    public void exitApp(){

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    /**
     * Builds the order dialog from send_order_dialog, whose field supplies the quantity for
     * sendProvisionalOrder.
     */
    public void orderCodes(View v){

        View promptsView;
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        promptsView = layoutInflater.inflate(R.layout.send_order_dialog,null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        final EditText ET_NUM_CODES = (EditText) promptsView.findViewById(R.id.et_order_numCodes);

        alertDialogBuilder.setCancelable(true).setPositiveButton("Send",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Any non-empty text is accepted as the quantity; it is not parsed as a number
                // here.
                if (ET_NUM_CODES.getText().length() > 0) {
                    String numCodes = ET_NUM_CODES.getText().toString();
                    sendProvisionalOrder(numCodes);
                } else {
                    if (ET_NUM_CODES.getText().length() == 0)
                        ET_NUM_CODES.requestFocus();
                    // The standard dialog buttons close the dialog on click, so this toast appears
                    // after the order dialog is gone.
                    Toast.makeText(getApplicationContext(), "Enter Number of Codes", Toast.LENGTH_SHORT).show();
                }

            }
        })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setTitle("Place Provisional Order");

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Sends nothing and only shows a toast when offline. Otherwise credentials missing from
     * preferences fall back to ID 0 and empty strings.
     */
    public void sendProvisionalOrder(String quantity){
        if(isInternet(getApplicationContext())) {
            bar.setVisibility(View.VISIBLE);
            int ownerID = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getInt("ID",0);
            String ownerUserName = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getString("Username","");
            String ownerPassword = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getString("Password","");
            String ownerName = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getString("name","");
            mOrderTask = new SendProvisionalOrderTask(ownerID,ownerUserName,ownerPassword,ownerName,quantity);
            // A new task per order, since an AsyncTask instance runs only once.
            mOrderTask.execute((Void) null);
        } else {
            Toast.makeText(getApplicationContext(),"Internet Required",Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Posts the ProvisionalOrder action with the user's ID, credentials, name and quantity, then
     * shows the server's reply.
     */
    public class SendProvisionalOrderTask extends AsyncTask<Void,Void,String> {

        private final int userID;
        private final String userName;
        private final String userPassword;
        private final String Name;
        private final String Quantity;
        private String responseMessage;

        SendProvisionalOrderTask(int id,String username,String userpassword,String name,String quantity){
            this.userID = id;
            this.userName = username;
            this.userPassword = userpassword;
            this.Name = name;
            this.Quantity = quantity;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                action = "ProvisionalOrder";
                data=new JSONObject();
                data.put("userID",this.userID);
                data.put("userName",this.userName);
                data.put("userPassword",this.userPassword);
                // The quantity goes out as text, so an entry of 25 is sent as "NumCodes":"25", not
                // as a JSON number.
                data.put("NumCodes",this.Quantity);
                data.put("name",this.Name);
                prepareTransaction = new JSONObject();
                prepareTransaction.put("Action",action);
                prepareTransaction.put("Data",data);
                // Single quotes in the serialized JSON are doubled before posting, and a failure
                // leaves a null result for onPostExecute.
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
            LayoutInflater layoutInflater = LayoutInflater.from(Home.this);
            promptsView = layoutInflater.inflate(R.layout.alert_dialog,null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Home.this);
            alertDialogBuilder.setView(promptsView);
            TextView msg = (TextView) promptsView.findViewById(R.id.dt_alert_message);
            // The bar is hidden before parsing, so it disappears whichever branch follows.
            bar.setVisibility(View.GONE);

            try{
                response = new JSONObject(postResponse);
                // A "success" of 1 shows the message as confirmation; any other value shows it as
                // a refusal. The remaining-codes label is not updated either way.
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
                // Reached for a null reply, a body that is not JSON, or missing "success" or
                // "message" keys.
                Toast.makeText(getApplicationContext(),"Sorry! Error in Sending Request",Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        /**
         * Blocking call that must stay in doInBackground; the body is returned whatever the HTTP
         * status.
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
     * True only when an active network exists and reports both available and connected; it says
     * nothing about whether the server responds.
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
