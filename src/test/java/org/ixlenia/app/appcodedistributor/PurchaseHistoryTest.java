/*
 * Checks that opening PurchaseHistory brings in the purchases the server holds and stores them in
 * the app's SQLite database. The codes are added to codesLeft, one arrival notification is posted
 * that opens Home, and the purchases are listed newest first. A second visit through Up finds
 * nothing new, so the count stays 8 and no notification comes back. With no purchase, the screen
 * shows its empty-list text.
 */
package org.ixlenia.app.appcodedistributor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PurchaseHistoryTest extends AppTest {

    /**
     * Reads every notification the shadowed NotificationManager still holds.
     */
    static List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void arrivedPacksAreStoredNotifiedAndListedNewestFirst() throws Exception {
        Home home = activatedHome("ida@distributor.example");
        HomeTest.order(home, "5");
        // Waiting past one second gives the two purchases different times, which the newest-first
        // list depends on.
        Thread.sleep(1100); // purchases are timed to the second
        HomeTest.order(home, "3");

        click(home, R.id.purchase_history_button);
        PurchaseHistory history = openStarted(PurchaseHistory.class);
        finishBackgroundWork();

        // 5 + 3 = 8 codes from the two orders, both handed over by one NewPurchase answer.
        assertEquals(8, preferences().getInt("codesLeft", 0));
        // dbName was saved at registration as d followed by the user id, so this opens the same
        // database file the app wrote.
        String dbName = preferences().getString("dbName", "");
        try (Cursor rows = new SQLiteDatabaseHelper(history, dbName).getReadableDatabase()
                .rawQuery("SELECT repName, repEmail, purchasedOn, noOfCodes FROM PurchaseHistory", null)) {
            assertEquals(2, rows.getCount());
            // The table's first row holds the 5-code order placed first; the list below shows them
            // the other way round.
            rows.moveToFirst();
            assertEquals("Sales Office", rows.getString(0));
            assertEquals("sales@appcodes.example", rows.getString(1));
            assertTrue(rows.getString(2).matches(DATE_TIME));
            assertEquals(5, rows.getInt(3));
        }
        // One notification for two purchases, since both arrived in a single fetch.
        assertEquals(1, notifications().size());
        Notification arrived = notifications().get(0);
        assertEquals("Ordered Codes have arrived", arrived.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Home.class.getName(), shadowOf(arrived.contentIntent).getSavedIntent().getComponent().getClassName());

        home = openUpFrom(history, Home.class);
        // Returning to Home leaves no notification showing.
        assertTrue(notifications().isEmpty());
        click(home, R.id.purchase_history_button);
        history = openStarted(PurchaseHistory.class);
        finishBackgroundWork();

        ListView list = (ListView) history.findViewById(R.id.showPurchases);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("3", rowText(list, 0, R.id.codeCount));
        assertEquals("5", rowText(list, 1, R.id.codeCount));
        assertEquals("Sales Office", rowText(list, 0, R.id.salesRepName));
        // The second fetch found no new purchase, so codesLeft is unchanged and no notification is
        // posted again.
        assertEquals(8, preferences().getInt("codesLeft", 0));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void withoutPurchasesShowsNoPurchaseText() throws Exception {
        activatedHome("jon@distributor.example");
        // Opened directly rather than from Home; this user has ordered nothing, so the fetch finds
        // no purchase.
        PurchaseHistory history = open(PurchaseHistory.class);
        finishBackgroundWork();
        assertEquals(View.VISIBLE, history.findViewById(R.id.id_noPurchase).getVisibility());
    }
}
