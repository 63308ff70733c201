/*
 * Collects a distributor's registration details, checks them on the UI thread, and sends them to a
 * server as JSON from a background task. register checks connectivity and fields, stores a country
 * code, reads the device ID, hashes the password with MD5 and starts RegisterUserTask. The task's
 * doInBackground builds an {"Action","Data"} envelope and posts it. onPostExecute then either
 * saves the returned ID and profile into the "StartupInfo" preferences and opens MainActivity, or
 * shows the server's message in a dialog. The task writes its request and response objects into
 * activity fields, so they are shared across runs.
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
import android.telephony.TelephonyManager;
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
import java.util.Locale;

import org.json.JSONObject;

public class RegisterDistributor extends ActionBarActivity {
    private static final int PREFERENCE_MODE_PRIVATE = MODE_PRIVATE;
    private SharedPreferences preferenceSettingsStartUpInfo;
    private SharedPreferences.Editor preferenceEditorStartUpInfo;
    /**
     * The endpoint comes from the JVM system property "serverURL", falling back to the fixed
     * default when that property is not set.
     */
    private static final String serverURL = System.getProperty("serverURL", "http://203.0.113.10/DistributorIndex.php");
    private static final String PREFERENCE_STARTUP_FILE = "StartupInfo";
    /**
     * Media type attached to every POST body built in post().
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * The background task fills these on each run instead of using locals, so a later run
     * overwrites an earlier one's objects.
     */
    private JSONObject data = null, prepareTransaction = null, response = null;
    private String action = null;
    OkHttpClient client = new OkHttpClient();
    EditText ET_NAME, ET_EMAIL, ET_PASSWORD, ET_COUNTRY,
            ET_PHONE, ET_PROFESSION, ET_TOWN, ET_POSTCODE,
            ET_CITY, ET_ADDRESS;
    ProgressBar bar;
    RegisterUserTask mRegisterationTask;
    /**
     * Written on the worker thread by doInBackground and also returned, so onPostExecute gets the
     * same string as its parameter.
     */
    String postResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // The action bar is hidden, so the whole screen is the form.
        actionBar.hide();
        setContentView(R.layout.activity_register_distributor);

        ET_NAME = (EditText) findViewById(R.id.name);
        ET_ADDRESS = (EditText) findViewById(R.id.address);
        ET_TOWN = (EditText) findViewById(R.id.town);
        ET_CITY = (EditText) findViewById(R.id.city);
        ET_COUNTRY = (EditText) findViewById(R.id.country);
        ET_POSTCODE = (EditText) findViewById(R.id.postCode);
        ET_PHONE = (EditText) findViewById(R.id.phone);
        ET_PROFESSION = (EditText) findViewById(R.id.profession);
        ET_EMAIL = (EditText) findViewById(R.id.email);
        ET_PASSWORD = (EditText) findViewById(R.id.password);
        bar = (ProgressBar) findViewById(R.id.register_progress);
    }

    /**
     * Its signature, taking a single View, matches a layout click handler. Without a connection it
     * shows only a toast and reads no fields.
     */
    public void register(View v) {
        if (isInternet(getApplicationContext())) {
            boolean startRegisteration = true;
            String name = ET_NAME.getText().toString();
            String address = ET_ADDRESS.getText().toString();
            String town = ET_TOWN.getText().toString();
            String city = ET_CITY.getText().toString();
            String country = ET_COUNTRY.getText().toString();
            String postcode = ET_POSTCODE.getText().toString();
            String phone = ET_PHONE.getText().toString();
            String profession = ET_PROFESSION.getText().toString();
            String email = ET_EMAIL.getText().toString();
            String password = ET_PASSWORD.getText().toString();

            // Lengths are measured on trimmed text, so a field holding only spaces counts as
            // empty, yet the untrimmed strings are what get sent.
            int len_name = name.trim().length();
            int len_address = address.trim().length();
            int len_town = town.trim().length();
            int len_city = city.trim().length();
            int len_country = country.trim().length();
            int len_postcode = postcode.trim().length();
            int len_phone = phone.trim().length();
            int len_profession = profession.trim().length();
            int len_email = email.trim().length();
            int len_password = password.trim().length();

            // Every check runs even after an earlier one fails, so several toasts can queue and
            // focus ends on the last failing field in this order.
            if (len_name == 0) {
                startRegisteration = false;
                Toast.makeText(getApplicationContext(), "Enter Name", Toast.LENGTH_LONG).show();
                ET_NAME.requestFocus();
            }
            if (len_address == 0) {
                startRegisteration = false;
                Toast.makeText(getApplicationContext(), "Enter Address", Toast.LENGTH_LONG).show();
                ET_ADDRESS.requestFocus();
            }
            if (len_town == 0) {
                startRegisteration = false;
                Toast.makeText(getApplicationContext(), "Enter Town", Toast.LENGTH_LONG).show();
                ET_TOWN.requestFocus();
            }
            if (len_city == 0) {
                startRegisteration = false;
                Toast.makeText(getApplicationContext(), "Enter City", Toast.LENGTH_LONG).show();
                ET_CITY.requestFocus();
            }
            if (len_country == 0) {
                startRegisteration = false;
                Toast.makeText(getApplicationContext(), "Enter Country", Toast.LENGTH_LONG).show();
                ET_COUNTRY.requestFocus();
            }
            if (len_postcode == 0) {
                startRegisteration = false;
                Toast.makeText(getApplicationContext(), "Enter Postal Code", Toast.LENGTH_LONG).show();
                ET_POSTCODE.requestFocus();
            }
            if (len_phone == 0) {
                startRegisteration = false;
                Toast.makeText(getApplicationContext(), "Enter Phone", Toast.LENGTH_LONG).show();
                ET_PHONE.requestFocus();
            }
            if (len_profession == 0) {
                startRegisteration = false;
                Toast.makeText(getApplicationContext(), "Enter Profession", Toast.LENGTH_LONG).show();
                ET_PROFESSION.requestFocus();
            }
            // Only an "@" somewhere is required, so "a@" passes while "abc" fails.
            if (len_email == 0 || !email.contains("@")) {
                startRegisteration = false;
                Toast.makeText(getApplicationContext(), "Enter Valid Email Address", Toast.LENGTH_LONG).show();
                ET_EMAIL.requestFocus();
            }
            // The trimmed password must have at least 5 characters: "abcd" (4) is rejected and
            // "abcde" is accepted.
            if (len_password <= 4) {
                startRegisteration = false;
                Toast.makeText(getApplicationContext(), "Password short. Enter again", Toast.LENGTH_LONG).show();
                ET_PASSWORD.requestFocus();
            }

            if (startRegisteration) {
                String IMEI;

                preferenceSettingsStartUpInfo = getSharedPreferences(
                        PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE);
                preferenceEditorStartUpInfo = preferenceSettingsStartUpInfo.edit();
                String countryCode = getUserCountry(getApplicationContext());
                // getUserCountry returns null when neither the SIM nor the network yields a
                // two-letter code, and then "00" is both stored and sent.
                if (countryCode == null) {
                    preferenceEditorStartUpInfo.putString("countryCode", "00");
                    countryCode = "00";    // placeholder when no country code is known
                } else {
                    preferenceEditorStartUpInfo.putString("countryCode", countryCode);
                }
                // commit writes synchronously, so the country code is on disk before the task
                // starts.
                preferenceEditorStartUpInfo.commit();
                //get IMEI
                TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // getDeviceId needs the phone-state permission and can return null, and whatever
                // it returns is sent as the "IMEI" field.
                IMEI = mngr.getDeviceId();

                //Hash password
                String Encrypted_Password = MD5(password);
                // Shown here and hidden again in onPostExecute, whatever the outcome.
                bar.setVisibility(View.VISIBLE);
                mRegisterationTask = new RegisterUserTask(name, address, town, city, country, postcode, phone,
                        profession, email, Encrypted_Password, IMEI, countryCode);
                // Each tap that passes validation creates and runs a new task, replacing the
                // reference held in mRegisterationTask.
                mRegisterationTask.execute((Void) null);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Internet Required", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prefers the SIM's country ISO and consults the network's only when the phone type is not
     * CDMA. A two-letter value is upper-cased with Locale.US, so "gb" becomes "GB". Any other
     * length, a null, or an exception yields null.
     */
    public static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toUpperCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Connected only when active network info exists and reports itself both available and
     * connected; each condition queries getActiveNetworkInfo again.
     */
    private boolean isInternet(Context context) {
        Boolean isConnected;
        ConnectivityManager conectivtyManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conectivtyManager.getActiveNetworkInfo() != null && conectivtyManager.getActiveNetworkInfo().isAvailable()
                && conectivtyManager.getActiveNetworkInfo().isConnected()) {
            isConnected = true;
        } else {
            isConnected = false;
        }
        return isConnected;

    }

    /**
     * The empty override consumes the back key, so the user cannot leave the registration form
     * with it.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's UTF-8 bytes, or null if the MD5
     * algorithm is unavailable.
     */
    private String MD5(String md5) {
        String res = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes(Charset.forName("UTF-8")));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing 0x100 forces three hex digits, so substring(1,3) keeps two digits with
                // any leading zero: 0x0A becomes "10a" and then "0a", and byte -1 masks to 0xFF,
                // becomes "1ff" and then "ff".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            res = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return res;
    }

    /**
     * A non-static inner class, so it reads activity members such as client, bar and serverURL,
     * and writes postResponse, data and response.
     */
    public class RegisterUserTask extends AsyncTask<Void, Void, String> {
        /**
         * Final snapshot of the values validated in register, reused both for the request and for
         * the preferences saved on success.
         */
        private final String Name, Address, Town, City,
                Country, PostCode, Phone, Profession,
                Email, Password, IMEI, CountryCode;
        private String responseMessage;

        RegisterUserTask(String name, String address, String town, String city,
                         String country, String postcode, String phone,
                         String profession, String email, String password, String imei,
                         String countrycode) {
            Name = name;
            Address = address;
            Town = town;
            City = city;
            Country = country;
            PostCode = postcode;
            Phone = phone;
            Profession = profession;
            Email = email;
            Password = password;
            IMEI = imei;
            CountryCode = countrycode;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The request is {"Action":"RegisterDistributor","Data":{...}}, with the email
                // sent as userName and the MD5 hex as userPassword.
                action = "RegisterDistributor";
                data = new JSONObject();
                data.put("Name", Name);
                data.put("Address", Address);
                data.put("Town", Town);
                data.put("City", City);
                data.put("Country", Country);
                data.put("PostCode", PostCode);
                data.put("Phone", Phone);
                data.put("Profession", Profession);
                data.put("userName", Email);
                data.put("userPassword", Password);
                data.put("IMEI", IMEI);
                data.put("CountryCode", CountryCode);
                prepareTransaction = new JSONObject();
                prepareTransaction.put("Action", action);
                prepareTransaction.put("Data", data);
                // Every single quote in the serialized JSON is doubled before posting, so a field
                // "a'b" reaches the server as "a''b".
                postResponse = post(prepareTransaction.toString().replaceAll("'", "''"));
            } catch (Exception e) {
                // Toasts must be shown on the UI thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Sorry! Error in Sending Request", Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
                // A null result makes JSONObject parsing in onPostExecute throw, and that is
                // caught, so only this toast appears.
                postResponse = null;
            }
            return postResponse;
        }

        @Override
        protected void onPostExecute(String postResponse) {
            // Runs on the UI thread, which is why it can change views and build the dialog.
            bar.setVisibility(View.GONE);
            LayoutInflater li = LayoutInflater.from(RegisterDistributor.this);
            View promptsView = li.inflate(R.layout.alert_dialog, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    RegisterDistributor.this);
            alertDialogBuilder.setView(promptsView);
            TextView msg = (TextView) promptsView.findViewById(R.id.dt_alert_message);
            try {
                response = new JSONObject(postResponse);
                // Only success == 1 counts as registered; any other value shows the server's
                // message. A missing key or non-JSON body throws into the catch below, which shows
                // nothing.
                if (response.getInt("success") == 1) {
                    responseMessage = response.getString("message");
                    preferenceSettingsStartUpInfo = getSharedPreferences(
                            PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE);
                    preferenceEditorStartUpInfo = preferenceSettingsStartUpInfo.edit();
                    // The server's ID also names the local database: ID 42 gives dbName "d42", the
                    // name PurchaseHistory later hands to SQLiteDatabaseHelper.
                    int ownerID = response.getInt("NewDistributerID");
                    preferenceEditorStartUpInfo.putInt("ID", ownerID);
                    preferenceEditorStartUpInfo.putString("Username", Email);
                    preferenceEditorStartUpInfo.putString("Password", Password);
                    String dbName = "d".concat(String.valueOf(ownerID));
                    preferenceEditorStartUpInfo.putString("dbName", dbName);
                    // A new registration starts as registered but not activated, with codesLeft at
                    // 0.
                    preferenceEditorStartUpInfo.putBoolean("isRegistered", true);
                    preferenceEditorStartUpInfo.putBoolean("isActivated", false);
                    preferenceEditorStartUpInfo.putString("name", Name);
                    preferenceEditorStartUpInfo.putString("address", Address);
                    preferenceEditorStartUpInfo.putString("town", Town);
                    preferenceEditorStartUpInfo.putString("city", City);
                    preferenceEditorStartUpInfo.putString("country", Country);
                    preferenceEditorStartUpInfo.putString("postcode", PostCode);
                    preferenceEditorStartUpInfo.putString("phone", Phone);
                    preferenceEditorStartUpInfo.putString("profession", Profession);
                    preferenceEditorStartUpInfo.putInt("codesLeft", 0);

                    // Committed synchronously before MainActivity starts, so that screen can read
                    // every stored value.
                    preferenceEditorStartUpInfo.commit();

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // This activity is not finished here, so it stays beneath MainActivity in the
                    // task.
                    startActivity(intent);
                } else {
                    responseMessage = response.getString("message");
                    msg.setText(responseMessage);
                    // The dialog's only button just cancels it, leaving the filled form in place
                    // so the user can correct it and tap register again.
                    alertDialogBuilder.setCancelable(true)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).setTitle("Registration Error");
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Blocks on the network call, so it must run off the main thread, as doInBackground does.
         * The body is read whatever the HTTP status, and an IOException propagates into
         * doInBackground's catch.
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

}
