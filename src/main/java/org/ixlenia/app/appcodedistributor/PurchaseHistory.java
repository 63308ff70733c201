/*
 * Shows the distributor's purchase records from a local SQLite table, or a "no purchase" label
 * when that table has no rows. onCreate opens the helper using the database name stored at
 * registration and starts sync2Server. It then counts the rows and, only when the count is
 * non-zero, binds a list query to the ListView through a SimpleCursorAdapter. The up arrow returns
 * to the parent screen, while the back key does nothing.
 */
package org.ixlenia.app.appcodedistributor;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class PurchaseHistory extends ActionBarActivity {
    TextView NO_PURCHASE;
    ListView Purchases;
    /**
     * The same cursor field is reused: it first holds the count query and is closed, then holds
     * the list query that the adapter keeps reading from.
     */
    Cursor cursor = null, sumCursor = null;
    SimpleCursorAdapter adapter;
    private SharedPreferences preferenceSettingsStartUpInfo;
    private SharedPreferences.Editor preferenceEditorStartUpInfo;
    private static final int PREFERENCE_MODE_PRIVATE = MODE_PRIVATE;
    private static final String PREFERENCE_STARTUP_FILE = "StartupInfo";
    private SQLiteDatabaseHelper helper;
    /**
     * Stays 0 unless the count query comes back with exactly one row, and 0 makes the empty-state
     * label visible.
     */
    int totalCodesGenerated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NO_PURCHASE = (TextView) findViewById(R.id.id_noPurchase);
        Purchases = (ListView) findViewById(R.id.showPurchases);
        helper = new SQLiteDatabaseHelper(getApplicationContext(),
                getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getString("dbName", ""));
        SQLiteDatabase db = helper.getReadableDatabase();
        // The server sync is started with the application context before the local count and list
        // queries run.
        helper.sync2Server(getApplicationContext());

        cursor = db.rawQuery("SELECT COUNT(*) FROM PurchaseHistory", null);
        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            totalCodesGenerated = cursor.getInt(0);
        }
        cursor.close();
        cursor = null;

        if (totalCodesGenerated == 0) {
            NO_PURCHASE.setVisibility(View.VISIBLE);
        } else {
            String[] arrayColumns = new String[]{"repName", "repEmail", "purchasedOn", "noOfCodes"};
            cursor = null;
            // SimpleCursorAdapter needs a column named _id, hence the alias. DATE() reduces the
            // displayed value to its date part, while sorting uses the raw purchasedOn column so
            // that the newest rows come first.
            cursor = db.rawQuery("SELECT purchaseHistory_id As _id, repName, repEmail, DATE(purchasedOn) As purchasedOn, noOfCodes FROM PurchaseHistory ORDER BY PurchaseHistory.purchasedOn DESC",
                    null);
            // Columns map by position onto the four view ids: repName to salesRepName, and so on
            // to noOfCodes to codeCount.
            adapter = new SimpleCursorAdapter(this, R.layout.activity_show_purchase_history_item, cursor, arrayColumns,
                    new int[]{R.id.salesRepName, R.id.salesRepEmail, R.id.purchasedOn, R.id.codeCount});
            Purchases.setAdapter(adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            flag = true;
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    /**
     * The empty body swallows the back key, so the up arrow is the only way off this screen.
     */
    public void onBackPressed() {

    }
}
