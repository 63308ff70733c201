/*
 * Creates the local SQLite schema for purchase and selling records, and pulls new purchases from a
 * remote server into it. A caller invokes sync2Server, which checks for an active network and then
 * starts a background task. The task opens its own helper on the database name stored in the
 * StartupInfo preferences and posts a JSON "NewPurchase" request built from the stored user ID,
 * username and password. On success it saves the server's remaining code count in preferences and
 * inserts the returned purchase rows into PurchaseHistory. The outer codesPackLoaded field carries
 * the "new purchases arrived" signal from the background step to onPostExecute, which posts a
 * notification and resets it.
 */
package org.ixlenia.app.appcodedistributor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLiteDatabaseHelper extends SQLiteOpenHelper {

    private static final String PREFERENCE_STARTUP_FILE="StartupInfo";
    private static final int DATABASE_VERSION = 1;
    private SharedPreferences preferenceSettingsStartUpInfo;
    private SharedPreferences.Editor preferenceEditorStartUpInfo;
    private static final int PREFERENCE_MODE_PRIVATE = Context.MODE_PRIVATE;
    private Context context;
    /**
     * These four JSON and action fields belong to the outer helper but are written only by the
     * background task while it builds and parses a request.
     */
    private JSONObject data = null;
    private JSONObject prepareTransaction = null;
    private JSONObject response = null;
    private String action = null;
    Sync2ServerSubscribedTask mSubscribedTask;
    String postResponse;
    /**
     * This is a 0/1 flag: doInBackground sets it to 1 when the server reports a new purchase, and
     * onPostExecute reads it and clears it back to 0.
     */
    int codesPackLoaded = 0;

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    public SQLiteDatabaseHelper( Context context,
                                 String dbName) {

        // SQLiteOpenHelper runs onCreate only when the database file does not exist yet, and it
        // compares DATABASE_VERSION with the stored version to decide whether to call onUpgrade.
        super(context,dbName,null,DATABASE_VERSION);

    }

    /**
     * Both tables use an INTEGER PRIMARY KEY that must be non-negative. The id values therefore
     * come from the server or the seller rather than being made up by this code.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // SQL statement to create Table PurchaseHistory
        String CreateTable_PurchaseHistory ="CREATE TABLE PurchaseHistory(" +
                "  purchaseHistory_id INTEGER PRIMARY KEY NOT NULL CHECK(purchaseHistory_id>=0)," +
                "  repName VARCHAR(200)," +
                "  repEmail VARCHAR(255)," +
                "  purchasedOn DATETIME," +
                "  noOfCodes INTEGER" +
                ");";

        // SQL statement to create table SellingHistory
        String CreateTable_SellingHistory =   "CREATE TABLE SellingHistory(" +
                "  sellingHistory_id INTEGER PRIMARY KEY NOT NULL CHECK(sellingHistory_id>=0)," +
                "  buyerName VARCHAR(200)," +
                "  email VARCHAR(255)," +
                "  sellingTime DATETIME," +
                "  noOfCodes INTEGER" +
                ");";


        // Create tables
        db.execSQL(CreateTable_PurchaseHistory);
        db.execSQL(CreateTable_SellingHistory);

    }

    /**
     * The body is empty, so raising DATABASE_VERSION would leave the existing tables exactly as
     * they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private boolean isInternet(Context context){
        ConnectivityManager conectivtyManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Boolean isConnected;
        // The null check must come first because getActiveNetworkInfo returns null when there is
        // no network. The method reports true only when the network is both available and
        // connected.
        if (conectivtyManager.getActiveNetworkInfo() != null
                && conectivtyManager.getActiveNetworkInfo().isAvailable()
                && conectivtyManager.getActiveNetworkInfo().isConnected())
            isConnected=true;
        else isConnected=false;
        return isConnected;
    }

    // User calls this method from any activity to load codes pack from server
    public void sync2Server(Context context){
        // Without a connection no task is started, so no request, preference update or
        // notification happens.
        if(isInternet(context)) {
            // Each call creates a new task, because an AsyncTask can be executed only once.
            // mSubscribedTask keeps only the most recent one.
            mSubscribedTask = new Sync2ServerSubscribedTask(context);
            mSubscribedTask.execute((Void) null);
        }
    }


    // Method to notify system -> when ordered codes have arrived
    private void Notify(String notificationTitle, String notificationMessage, Context context){
        @SuppressWarnings("static-access")
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context,Home.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.transfer)
                .setTicker("New Active Review Message").setWhen(System.currentTimeMillis())
                .setContentTitle(notificationTitle).setContentText(notificationMessage).setContentIntent(pendingIntent).build();
        // The notification id is fixed, so a later arrival notice replaces the earlier one instead
        // of stacking.
        notificationManager.notify(9999, notification);
    }

    // Data send to server
    // {"userID":..,"userName":..,"userPassword":..}

    public class Sync2ServerSubscribedTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private SQLiteDatabaseHelper helper;

        Sync2ServerSubscribedTask(Context thiscontext){
            context = thiscontext;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean transactionSucess = false;

            // The task builds a second helper from the stored dbName, which defaults to an empty
            // string, so its writes go to that database rather than to whichever name the outer
            // helper was built with.
            helper = new SQLiteDatabaseHelper(context,context.getSharedPreferences(PREFERENCE_STARTUP_FILE,PREFERENCE_MODE_PRIVATE).getString("dbName","") );
            SQLiteDatabase mDatabase = helper.getWritableDatabase();

            try {
                // JSON Object
                action = "NewPurchase";
                data = new JSONObject();
                // Missing preferences fall back to an ID of 0 and empty strings, and the request
                // is still sent with those values.
                data.put("userID",context.getSharedPreferences(PREFERENCE_STARTUP_FILE,PREFERENCE_MODE_PRIVATE).getInt("ID",0));
                data.put("userName", context.getSharedPreferences(PREFERENCE_STARTUP_FILE,PREFERENCE_MODE_PRIVATE).getString("Username", ""));
                data.put("userPassword", context.getSharedPreferences(PREFERENCE_STARTUP_FILE,PREFERENCE_MODE_PRIVATE).getString("Password", ""));
                prepareTransaction = new JSONObject();
                prepareTransaction.put("Action", action);
                prepareTransaction.put("Data", data);

                // Every single quote in the serialized JSON is doubled before posting, so a name
                // such as O'Neil is sent as O''Neil.
                postResponse = post(prepareTransaction.toString().replaceAll("'", "''"));

                // A body that is not valid JSON throws here. The catch below swallows it, and the
                // method returns false.
                response = new JSONObject(postResponse);

                if(response.getInt("success") == 1){
                    transactionSucess = true;
                    // getString returns the value's text whether the server sends NewPurchase as a
                    // nested object or as a string, and the next step parses that text.
                    String NewPurchaseReceived = response.getString("NewPurchase");
                    String codesLeft = response.getString("CodesLeft");
                    JSONObject NewPurchaseReceivedObject = new JSONObject(NewPurchaseReceived);
                    int NewPurchaseReceivedStatus = NewPurchaseReceivedObject.getInt("NewPurchaseStatus");
                    // Status 1 alone raises the notification flag, even when PurchaseData turns
                    // out to be empty.
                    if(NewPurchaseReceivedStatus == 1)
                        codesPackLoaded = 1;

                    // Update Code Left field in Preferences
                    preferenceSettingsStartUpInfo = context.getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE);
                    preferenceEditorStartUpInfo = preferenceSettingsStartUpInfo.edit();
                    // A CodesLeft value that is not numeric throws NumberFormatException and skips
                    // the inserts. The task still returns true, because the success flag was
                    // already set.
                    preferenceEditorStartUpInfo.putInt("codesLeft", Integer.valueOf(codesLeft));
                    // commit writes synchronously, which is acceptable here because this runs on
                    // the background thread.
                    preferenceEditorStartUpInfo.commit();


                    if(NewPurchaseReceivedStatus == 1){
                        JSONArray NewPurchaseReceivedData = NewPurchaseReceivedObject.getJSONArray("PurchaseData");

                        for(int i=0;i<NewPurchaseReceivedData.length();i++){
                            JSONObject NewPurchaseReceivedDataRow = NewPurchaseReceivedData.getJSONObject(i);
                            int purchaseID = NewPurchaseReceivedDataRow.getInt("purchase_id");
                            String fromName = NewPurchaseReceivedDataRow.getString("name");
                            String fromEmail = NewPurchaseReceivedDataRow.getString("email");
                            String purchaseDate = NewPurchaseReceivedDataRow.getString("purchasedOn");
                            String numCodes = NewPurchaseReceivedDataRow.getString("noOfCodes");

                            // INSERT OR IGNORE skips a purchase_id that is already stored, so
                            // repeated syncs do not duplicate rows.
                            mDatabase.execSQL("INSERT OR IGNORE INTO PurchaseHistory(purchaseHistory_id, repName, repEmail, purchasedOn, noOfCodes) values (?,?,?,?,?)",
                                    new String[]{String.valueOf(purchaseID), fromName, fromEmail, purchaseDate, numCodes});
                            codesPackLoaded = 1;
                        }
                    }
                }else
                    transactionSucess = false;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The database is closed on every path, including after an exception.
                mDatabase.close();
            }
            // onPostExecute does not use this result; only codesPackLoaded decides whether a
            // notification appears.
            return transactionSucess;
        }

        @Override
        protected void onPostExecute(Boolean transStatus) {
            if(codesPackLoaded == 1) {
                Notify("AppCodes Distributor", "Ordered Codes have arrived", context);
                codesPackLoaded = 0;
            }
        }

        /**
         * execute() blocks until the reply arrives, so post must run off the main thread. Network
         * errors surface as IOException in the caller's catch.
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
     * This client is shared by every task started from this helper.
     */
    OkHttpClient client = new OkHttpClient();

    /**
     * The endpoint can be overridden with the serverURL system property; otherwise the built-in
     * default is used.
     */
    private static final String serverURL = System.getProperty("serverURL", "http://203.0.113.10/DistributorIndex.php");

}
