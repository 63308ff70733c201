/*
 * Checks TransferCodes, the screen that sells stocked codes to a retailer by e-mail. Its helpers
 * open the screen from Home and stock codes by ordering them and letting PurchaseHistory fetch
 * them. Others fill and submit the form and accept the confirmation dialog; SellingHistoryTest
 * calls them in that order. The tests cover a confirmed transfer, which is stored in
 * SellingHistory and lowers codesLeft, and each check that refuses a transfer on the device or at
 * the server.
 */
package org.ixlenia.app.appcodedistributor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TransferCodesTest extends AppTest {

    /** Opens Transfer from Home, as the distributor does. */
    static TransferCodes transferScreen(Home home) throws Exception {
        click(home, R.id.sell_codes_button);
        return openStarted(TransferCodes.class);
    }

    /** Orders codes and lets them arrive through purchase history, as the app gets them; returns to Home. */
    static Home stocked(Home home, String numCodes) throws Exception {
        HomeTest.order(home, numCodes);
        click(home, R.id.purchase_history_button);
        PurchaseHistory history = openStarted(PurchaseHistory.class);
        // The purchases are fetched in the background after the screen opens, and waiting here
        // lets codesLeft rise before the caller goes on.
        finishBackgroundWork();
        // A new Home is built from the Up intent, so callers must use the returned Home, not the
        // one they passed in.
        return openUpFrom(history, Home.class);
    }

    static void fill(TransferCodes screen, String receiverEmail, String numCodes) throws Exception {
        type(screen, R.id.receiverEmail, receiverEmail);
        type(screen, R.id.quantity, numCodes);
        // In these tests the click either shows a refusal or the confirmation dialog; the server
        // is asked only after confirm().
        click(screen, R.id.transfer_button);
    }

    static void confirm() throws Exception {
        // The confirmation must be the latest dialog, so a refused form fails here instead of
        // pressing some other dialog's button.
        assertEquals("Confirm Transfer Details", dialogTitle());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finishBackgroundWork();
    }

    static boolean dialogShown(String message) {
        // This looks through every dialog shown so far, not only the latest, and matches the
        // message view's text exactly. Dialogs without that view are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) dialog.findViewById(R.id.dt_alert_message);
            if (text != null && text.getText().toString().equals(message)) return true;
        }
        return false;
    }

    @Test
    public void confirmedTransferIsSavedAndOkOpensHome() throws Exception {
        TransferCodes screen = transferScreen(stocked(activatedHome("kim@distributor.example"), "10"));
        // The screen shows the stock of 10 that stocked fetched.
        assertEquals("10", ((TextView) screen.findViewById(R.id.remainingCodesValue)).getText().toString());

        fill(screen, "corner@shop.example", "4");
        AlertDialog confirmation = latestDialog();
        assertEquals("corner@shop.example", ((TextView) confirmation.findViewById(R.id.dt_receiver_email)).getText().toString());
        assertEquals("4", ((TextView) confirmation.findViewById(R.id.codesAmount)).getText().toString());
        confirm();

        assertEquals("Status", dialogTitle());
        // The retailer's name comes back from the server, which looks it up by the typed e-mail.
        assertEquals("4 codes transferred to Corner Shop", dialogMessage());
        // 10 − 4 = 6 codes left.
        assertEquals(6, preferences().getInt("codesLeft", 0));
        try (Cursor rows = new SQLiteDatabaseHelper(screen, preferences().getString("dbName", "")).getReadableDatabase()
                .rawQuery("SELECT sellingHistory_id, buyerName, email, sellingTime, noOfCodes FROM SellingHistory", null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            // The row id is only checked to be positive.
            assertTrue(rows.getInt(0) > 0);
            assertEquals("Corner Shop", rows.getString(1));
            assertEquals("corner@shop.example", rows.getString(2));
            assertTrue(rows.getString(3).matches(DATE_TIME));
            assertEquals(4, rows.getInt(4));
        }

        // The Status dialog's neutral button starts Home, which shows the reduced count of 6.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        finishBackgroundWork();
        Home home = openStarted(Home.class);
        assertEquals("6", ((TextView) home.findViewById(R.id.remainingCodesValue)).getText().toString());

        // The same transfer screen is reused with the network cut. Because the failed request
        // shows only a toast, the confirmation stays the latest dialog.
        cutNetwork(screen.client);
        fill(screen, "corner@shop.example", "2");
        confirm();
        assertEquals("Sorry! Error in Sending Request", ShadowToast.getTextOfLatestToast());
        assertEquals("Confirm Transfer Details", dialogTitle());
    }

    @Test
    public void transferChecksShowTheirMessages() throws Exception {
        Home home = activatedHome("lou@distributor.example");
        TransferCodes empty = transferScreen(home);
        // With no stock, a valid form is refused with a dialog and no transfer task is created.
        fill(empty, "corner@shop.example", "2");
        assertTrue(dialogShown("Please purchase Codes. Your codes stock is empty."));
        assertNull(empty.mTransferTask);

        // Stocking 3 codes lets the later cases get past the empty-stock check and reach the
        // amount check.
        TransferCodes screen = transferScreen(stocked(home, "3"));
        // Each case is refused with its own toast, and the expected text of the empty amount keeps
        // its trailing space. showedToast matches any toast since the reset.
        String[][] refused = {{"corner.shop.example", "2", "Enter Valid Email Address"},
                {"corner@shop.example", "", "Enter correct amount of codes to transfer "},
                {"corner@shop.example", "0", "Enter number of Codes"}};
        for (String[] input : refused) {
            ShadowToast.reset();
            fill(screen, input[0], input[1]);
            assertTrue(input[2], ShadowToast.showedToast(input[2]));
        }
        // 4 codes against a stock of 3 is refused on the device with a dialog, and no task starts.
        fill(screen, "corner@shop.example", "4");
        assertEquals("You do not have sufficient amount of codes to transfer.", dialogMessage());
        assertNull(screen.mTransferTask);

        // An e-mail that no retailer uses passes the device checks, but the server refuses it, and
        // codesLeft keeps its 3.
        fill(screen, "nobody@shop.example", "1");
        confirm();
        assertEquals("No retailer is registered with nobody@shop.example", dialogMessage());
        assertEquals(3, preferences().getInt("codesLeft", 0));
    }
}
