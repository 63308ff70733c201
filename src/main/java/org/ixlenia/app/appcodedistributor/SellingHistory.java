/*
 * Shows the SellingHistory table of the database named in the StartupInfo preferences as a list
 * with the latest sale first, or shows a "no sales" text when the table is empty. onCreate first
 * counts the rows. Only if the count is non-zero does it run a second query, whose cursor feeds a
 * SimpleCursorAdapter that maps four columns onto each row's views. Up navigation returns to the
 * parent screen, and the back key is swallowed.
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

public class SellingHistory extends ActionBarActivity {

    TextView NO_SOLD;

    private SQLiteDatabaseHelper  helper;
    ListView SellingHistory;
    SimpleCursorAdapter adapter;
    private SharedPreferences preferenceSettingsStartUpInfo;
    private SharedPreferences.Editor preferenceEditorStartUpInfo;
    private static final String PREFERENCE_STARTUP_FILE="StartupInfo";
    private static final int PREFERENCE_MODE_PRIVATE = MODE_PRIVATE;
    Cursor cursor = null, sumCursor = null;
    /**
     * Holds the row count from the COUNT(*) query and stays 0 if that query returns no row.
     */
    int totalCodesGenerated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selling_history);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NO_SOLD = (TextView) findViewById(R.id.id_noSelling);
        SellingHistory = (ListView) findViewById(R.id.showSellingHistory);

        helper = new SQLiteDatabaseHelper(getApplicationContext(),getSharedPreferences(PREFERENCE_STARTUP_FILE,PREFERENCE_MODE_PRIVATE).getString("dbName","") );
        SQLiteDatabase db = helper.getReadableDatabase();

        // Check if no Codes are there

        cursor = db.rawQuery("SELECT COUNT(*) FROM SellingHistory",null);

        // COUNT(*) returns exactly one row, and this guard reads it only in that case.
        if (cursor!= null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            totalCodesGenerated = cursor.getInt(0);
        }
        // The count cursor is closed before the field is reused for the list query.
        cursor.close();
        cursor = null;
        // With zero rows, the empty-state view is shown and the list gets no adapter.
        if(totalCodesGenerated == 0)
            NO_SOLD.setVisibility(View.VISIBLE);
        else{
            // Codes available
            String[] arrayColumns = new String[]{"buyerName","email","sellingTime","noOfCodes"};
            cursor = null;
            // SimpleCursorAdapter requires a column named _id, hence the alias. This cursor stays
            // open as the adapter's data source.
            cursor = db.rawQuery("SELECT sellingHistory_id As _id, buyerName, email, sellingTime, noOfCodes FROM SellingHistory ORDER BY sellingTime DESC",null);
            // The columns map in order to the views: buyerName to soldToName, email to
            // soldToEmail, sellingTime to sellingDate, and noOfCodes to codeCount.
            adapter = new SimpleCursorAdapter(this, R.layout.activity_show_selling_history_item,cursor,arrayColumns,
                    new int[] {R.id.soldToName,R.id.soldToEmail,R.id.sellingDate,R.id.codeCount});
            SellingHistory.setAdapter(adapter);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean return_val;

        switch (item.getItemId() ) {
            case android.R.id.home:
                // navigateUpFromSameTask goes to the parent activity declared for this one.
                NavUtils.navigateUpFromSameTask(this);
                return_val = true;
                break;
            default:
                return_val = super.onOptionsItemSelected(item);
                break;
        }

        return return_val;
    }

    /**
     * Because this override is empty, the back key does not close the screen, so the up button is
     * the way out.
     */
    @Override
    public void onBackPressed(){
        // Do Nothing
    }

}
