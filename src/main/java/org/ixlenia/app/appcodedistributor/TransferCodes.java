/*
 * Lets the user send a number of codes from their stock to another account identified by email,
 * through a confirm dialog and a JSON request to a remote server. initiateCodesTransfer checks the
 * form against the stock count kept in the StartupInfo preferences, and if every check passes, its
 * Confirm button starts CodesTransferTask. The task builds and posts the request off the main
 * thread, then on the main thread saves the stock count the server returns and records the
 * transfer in the SellingHistory table. The activity fields data, prepareTransaction, action,
 * postResponse, response and cursor are written by the task rather than by the activity itself.
 */
package org.ixlenia.app.appcodedistributor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class TransferCodes extends ActionBarActivity {
    private static final String PREFERENCE_STARTUP_FILE = "StartupInfo";
    private static final int PREFERENCE_MODE_PRIVATE = MODE_PRIVATE;

    /**
     * The endpoint comes from the JVM system property serverURL when it is set, otherwise from the
     * built-in default; it is read once, when the class loads.
     */
    private static final String serverURL = System.getProperty("serverURL", "http://203.0.113.10/DistributorIndex.php");
    /**
     * Content type for every request body sent by post.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    EditText ET_RECEIVER_EMAIL_ADDRESS, ET_QUANTITY;
    TextView DT_CODES_LEFT;
    ProgressBar bar;
    String receiverEmail;
    /**
     * Parsed amount from the quantity field; reset to 0 at the start of each check so that a
     * failed parse is refused.
     */
    int quantity = 0;
    CodesTransferTask mTransferTask;

    /**
     * Last raw server reply, or null after a failed request; written from the background thread in
     * doInBackground.
     */
    String postResponse;

    /**
     * Used only in onPostExecute, where it is closed and cleared after the SellingHistory lookup.
     */
    Cursor cursor = null;

    private SQLiteDatabaseHelper helper;
    private SharedPreferences preferenceSettingsStartUpInfo;
    private SharedPreferences.Editor preferenceEditorStartUpInfo;

    private JSONObject data = null;
    private JSONObject prepareTransaction = null;
    private JSONObject response = null;
    private String action = null;

    OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_codes);
        ET_RECEIVER_EMAIL_ADDRESS = (EditText)findViewById(R.id.receiverEmail);
        ET_QUANTITY = (EditText)findViewById(R.id.quantity);
        DT_CODES_LEFT = (TextView)findViewById(R.id.remainingCodesValue);

        bar = (ProgressBar) findViewById(R.id.transfer_progress);

        // Shows the stock count saved under codesLeft, or 0 when none has been saved yet.
        int codesLeft = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getInt("codesLeft", 0);

        DT_CODES_LEFT.setText(String.valueOf(codesLeft));

        // The database name is read from the same StartupInfo preferences that hold the stock
        // count and the credentials.
        helper = new SQLiteDatabaseHelper(getApplicationContext(),
                getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getString("dbName",""));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    /**
     * The body is empty and super is not called, so the hardware Back button does nothing on this
     * screen; the user leaves through the Up button or through the dialogs that start Home.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Button handler. Every check below runs even after an earlier one fails, so several toasts
     * can appear at once. Each failure clears startTransafer, and only input that passes every
     * check while online reaches the confirm dialog.
     */
    public void initiateCodesTransfer(View v){
        boolean startTransafer = false;
        quantity = 0;
        startTransafer=true;
        receiverEmail = ET_RECEIVER_EMAIL_ADDRESS.getText().toString();
        int len_receiverEmail = receiverEmail.trim().length();
        int len_quantity = ET_QUANTITY.getText().toString().trim().length();

        // Requires only a non-blank value that contains an @, so a value such as "a@" passes.
        if(  len_receiverEmail == 0 || !receiverEmail.contains("@")){
            startTransafer = false;
            Toast.makeText(getApplicationContext(), "Enter Valid Email Address",Toast.LENGTH_LONG).show();
            ET_RECEIVER_EMAIL_ADDRESS.requestFocus();
        }

        // isDigitsOnly runs on the untrimmed text and rejects signs and spaces, so "-3" or " 5"
        // fail here before any parsing; "007" passes and parses to 7.
        if(len_quantity == 0 || !TextUtils.isDigitsOnly(ET_QUANTITY.getText())) {
            startTransafer = false;
            Toast.makeText(getApplicationContext(), "Enter correct amount of codes to transfer ",Toast.LENGTH_LONG).show();
            ET_QUANTITY.requestFocus();
        }
        else {
            try {
                quantity = Integer.valueOf(ET_QUANTITY.getText().toString());
            } catch (NumberFormatException e) {
                // beyond an int: quantity stays 0 and is refused below
            }
        }
        // Catches both an entered "0" and a parse that failed above, since both leave quantity at
        // 0.
        if(quantity == 0) {
            startTransafer = false;
            Toast.makeText(getApplicationContext(), "Enter number of Codes",Toast.LENGTH_LONG).show();
            ET_QUANTITY.requestFocus();
        }

        // Stock is read fresh from preferences rather than from the label, so it reflects the last
        // value saved by a successful transfer.
        int codesLeft = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getInt("codesLeft", 0);
        // An empty stock blocks the transfer whatever was entered, and OK sends the user to Home.
        if (codesLeft == 0) {
            startTransafer = false;
            LayoutInflater li = LayoutInflater.from(this);
            View promptsView = li.inflate(R.layout.alert_dialog, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setView(promptsView);

            final TextView msg = (TextView) promptsView.findViewById(R.id.dt_alert_message);
            msg.setText("Please purchase Codes. Your codes stock is empty.");

            alertDialogBuilder
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            Intent intent = new Intent(getApplicationContext(), Home.class);
                            startActivity(intent);
                        }
                    })
                    .setTitle("Status");

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

        }
        else if (codesLeft < quantity) {
            // Example: with 5 codes left and 8 requested, 5 < 8, so this dialog is shown and
            // nothing is sent; requesting exactly 5 is allowed.
            startTransafer = false;
            LayoutInflater li = LayoutInflater.from(this);
            View promptsView = li.inflate(R.layout.alert_dialog, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setView(promptsView);

            final TextView msg = (TextView) promptsView.findViewById(R.id.dt_alert_message);
            msg.setText("You do not have sufficient amount of codes to transfer.");

            alertDialogBuilder
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Do nothing
                        }
                    })
                    .setTitle("Status");

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        // Connectivity is checked after the validation dialogs. An offline user with valid input
        // gets only the Require Internet toast, while invalid input entered offline shows its own
        // messages as well as that toast.
        if(isInternet(getApplicationContext())){
            if(startTransafer){
                LayoutInflater li = LayoutInflater.from(this);
                View promptsView = li.inflate(R.layout.alert_transfer_dialog, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setView(promptsView);

                TextView email = (TextView)promptsView.findViewById(R.id.dt_receiver_email);
                TextView codes = (TextView)promptsView.findViewById(R.id.codesAmount);
                email.setText(receiverEmail);
                codes.setText(String.valueOf(quantity));
                alertDialogBuilder
                        .setCancelable(true)
                        .setPositiveButton("Confirm",
                                new DialogInterface.OnClickListener() {
                                    // Runs when Confirm is tapped. It reads receiverEmail and
                                    // quantity from the activity fields at that moment, plus the
                                    // saved ID, Username and Password, and shows the progress bar
                                    // until onPostExecute hides it.
                                    public void onClick(DialogInterface dialog, int which) {
                                        bar.setVisibility(View.VISIBLE);
                                        int ownerID = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getInt("ID", 0);
                                        String ownerUserName = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getString("Username", "");
                                        String ownerPassword = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getString("Password", "");
                                        mTransferTask = new CodesTransferTask(ownerID, ownerUserName, ownerPassword, receiverEmail, quantity);
                                        // A new task is created for each confirmation, because an
                                        // AsyncTask instance can be executed only once.
                                        mTransferTask.execute((Void) null);

                                    }
                                })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setTitle("Confirm Transfer Details");

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();


            }
        }else{
            Toast.makeText(getApplicationContext(), "Require Internet",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inner, non-static task that reads and writes the enclosing activity's fields and shows
     * dialogs on it. doInBackground makes the network call, and onPostExecute handles its result
     * on the main thread.
     */
    public class CodesTransferTask extends AsyncTask<Void, Void, String> {

        private final int userID;
        private final String userName;
        private final String userPassword;
        private final int Quantity;
        private final String ReceiverEmail;

        private String responseMessage;
        /**
         * Number of rows already in SellingHistory for the purchase ID the server returned.
         */
        private int isRepeat;

        CodesTransferTask(int id, String username, String userpassword, String receiveremail, int codeQuantity) {
            userID = id;
            userName = username;
            userPassword = userpassword;
            ReceiverEmail = receiveremail;
            Quantity = codeQuantity;
        }

        @Override
        protected String doInBackground(Void... params) {
            try{
                // Request shape: {"Action":"TransferCodes","Data":{userID, userName, userPassword,
                // NumCodes, ReceiverEmail}}.
                action = "TransferCodes";
                data = new JSONObject();
                data.put("userID", userID);
                data.put("userName", userName);
                data.put("userPassword", userPassword);
                data.put("NumCodes", Quantity);
                data.put("ReceiverEmail", ReceiverEmail);

                // When the serialized text is sent, a name such as O'Neil in any field goes out as
                // O''Neil.
                prepareTransaction = new JSONObject();
                prepareTransaction.put("Action", action);
                prepareTransaction.put("Data", data);

                // Single quotes are doubled before the request is sent
                postResponse = post(prepareTransaction.toString().replaceAll("'", "''"));
            }catch (Exception e){
                // The error is reported to the user in onPostExecute
                e.printStackTrace();
                // Any failure, whether in building the JSON or in the network call, yields null.
                // That makes the JSONObject constructor in onPostExecute throw and show the error
                // toast.
                postResponse = null;
            }

            return postResponse;
        }

        @Override
        protected void onPostExecute(final String postResponse){

            LayoutInflater li = LayoutInflater.from(TransferCodes.this);
            View promptsView = li.inflate(R.layout.alert_dialog, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TransferCodes.this);

            alertDialogBuilder.setView(promptsView);

            final TextView msg = (TextView) promptsView.findViewById(R.id.dt_alert_message);

            // The bar is hidden before parsing, so it disappears on both the success and the error
            // paths.
            bar.setVisibility(View.GONE);
            try {
                SQLiteDatabase db = helper.getWritableDatabase();

                response = new JSONObject(postResponse);
                // getInt and getString throw when a key is missing, which lands in the catch below
                // and shows the error toast instead of a dialog.
                int success = response.getInt("success");
                if (success == 1) {
                    responseMessage = response.getString("message");
                    String codesLeft = response.getString("CodesLeft");
                    String receiverName = response.getString("ReceiverName");
                    String retailerPurchaseID = response.getString("RetailerPurchaseID");

                    preferenceSettingsStartUpInfo = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE);
                    preferenceEditorStartUpInfo = preferenceSettingsStartUpInfo.edit();
                    // CodesLeft arrives as a string and must parse as an int. A non-numeric value
                    // throws here before commit, so the stored stock stays unchanged.
                    preferenceEditorStartUpInfo.putInt("codesLeft", Integer.valueOf(codesLeft));
                    preferenceEditorStartUpInfo.commit();

                    // COUNT(*) returns exactly one row, so getCount() is 1 and column 0 holds the
                    // number of existing rows with this ID.
                    cursor = db.rawQuery("SELECT COUNT(*) FROM SellingHistory WHERE sellingHistory_id = ? ", new String[]{retailerPurchaseID});

                    if (cursor != null && cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        isRepeat = cursor.getInt(0);
                        // An existing row only gets its time refreshed. Any other count, including
                        // 0, inserts a row with the receiver name from the server, the email and
                        // amount this task sent, and the local time.
                        if (isRepeat == 1) {
                            db.execSQL("UPDATE SellingHistory SET sellingTime  = ? WHERE sellingHistory_id = ?", new String[]{getDateTime(), retailerPurchaseID});
                        } else {
                            db.execSQL("INSERT INTO SellingHistory(sellingHistory_id, buyerName, email, sellingTime, noOfCodes) VALUES(?,?,?,?,?)",
                                    new String[]{retailerPurchaseID, receiverName, ReceiverEmail, getDateTime(), String.valueOf(Quantity)});
                        }
                    }

                    cursor.close();
                    // Cleared after closing so the activity field does not keep a closed cursor.
                    cursor = null;
                    msg.setText(responseMessage);

                    alertDialogBuilder
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // After a success, OK opens Home instead of leaving the user
                                    // on this form.
                                    Intent intent = new Intent(getApplicationContext(), Home.class);
                                    startActivity(intent);
                                }
                            })
                            .setTitle("Status");

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.show();
                } else {
                    // Any success value other than 1 counts as a failure and shows the server's
                    // message; the stock count and SellingHistory are left untouched.
                    responseMessage = response.getString("message");
                    msg.setText(responseMessage);

                    alertDialogBuilder
                            .setCancelable(true)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setTitle("Status");

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.show();
                }
            }catch(Exception e){
                // Shown for a null reply, malformed JSON, missing keys, a non-numeric CodesLeft or
                // a database error.
                Toast.makeText(getApplicationContext(),"Sorry! Error in Sending Request",Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        /**
         * Runs synchronously, so it must stay off the main thread; it is called only from
         * doInBackground. The body is returned whatever the HTTP status, so an error page reaches
         * the JSON parser, and an IOException passes to the caller's catch.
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
     * True only when there is an active network that reports itself both available and connected;
     * this does not show that the server can be reached.
     */
    private boolean isInternet(Context context) {
        ConnectivityManager conectivtyManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Boolean isConnected;
        if (conectivtyManager.getActiveNetworkInfo() != null
                && conectivtyManager.getActiveNetworkInfo().isAvailable()
                && conectivtyManager.getActiveNetworkInfo().isConnected()) {
            isConnected = true;

        } else {
            isConnected = false;
        }
        return isConnected;
    }

    /**
     * Timestamp for SellingHistory in the device's local time zone, using a 24-hour clock with
     * zero-padded fields and the default locale.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }
}
