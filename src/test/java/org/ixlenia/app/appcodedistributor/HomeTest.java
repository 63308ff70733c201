/*
 * Checks Home. It shows the stored count of codes left, and each button starts its screen. The
 * exit menu item sends a launcher intent. The order dialog either sends a provisional order or
 * refuses an empty one. order() opens that dialog, types the count and presses its positive
 * button, and PurchaseHistoryTest and TransferCodesTest reuse it to buy codes.
 */
package org.ixlenia.app.appcodedistributor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

    static void order(Home home, String numCodes) throws Exception {
        click(home, R.id.order_codes_button);
        AlertDialog dialog = latestDialog();
        assertEquals("Place Provisional Order", dialogTitle());
        ((TextView) dialog.findViewById(R.id.et_order_numCodes)).setText(numCodes);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // performClick only starts the request. finishBackgroundWork waits for the AsyncTask and
        // runs what it posts, so callers can assert on the resulting dialog or toast.
        finishBackgroundWork();
    }

    @Test
    public void showsCodesLeftAndOpensEachScreen() throws Exception {
        // These hand-set flags make MainActivity treat the user as registered and activated with
        // seven codes left, so it goes straight to Home.
        preferences().edit().putBoolean("isRegistered", true).putBoolean("isActivated", true).putInt("codesLeft", 7).commit();
        open(MainActivity.class);
        Home home = openStarted(Home.class);
        assertEquals("7", ((TextView) home.findViewById(R.id.remainingCodesValue)).getText().toString());

        // nextStartedScreen removes each intent it reads, so every assertion sees only the screen
        // its own click started.
        click(home, R.id.selling_history_button);
        assertEquals(SellingHistory.class.getName(), nextStartedScreen());
        click(home, R.id.sell_codes_button);
        assertEquals(TransferCodes.class.getName(), nextStartedScreen());
        click(home, R.id.purchase_history_button);
        assertEquals(PurchaseHistory.class.getName(), nextStartedScreen());
        click(home, R.id.order_codes_button);
        assertEquals("Place Provisional Order", dialogTitle());

        // Exit asks the system for the launcher: an ACTION_MAIN intent with the HOME category.
        shadowOf(home).clickMenuItem(R.id.action_exit);
        Intent exit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, exit.getAction());
        assertTrue(exit.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void orderSendsProvisionalOrderAndShowsServerMessage() throws Exception {
        Home home = activatedHome("gus@distributor.example");
        order(home, "5");
        assertEquals("Status", dialogTitle());
        assertEquals("Your order for 5 codes was placed", dialogMessage());

        // With the network cut, the order fails with a toast. The order dialog's title is still
        // the latest, so no Status dialog replaced it.
        cutNetwork(home.client);
        order(home, "6");
        assertEquals("Sorry! Error in Sending Request", ShadowToast.getTextOfLatestToast());
        assertEquals("Place Provisional Order", dialogTitle());
    }

    @Test
    public void orderWithoutNumberIsRefused() throws Exception {
        Home home = activatedHome("hal@distributor.example");
        order(home, "");
        // An empty count is refused with a toast before any task is made, which the null
        // mOrderTask below confirms.
        assertEquals("Enter Number of Codes", ShadowToast.getTextOfLatestToast());
        assertEquals("Place Provisional Order", dialogTitle());
        assertNull(home.mOrderTask);
    }
}
