/*
 * Checks SellingHistory. After two confirmed transfers it lists both with retailer name, e-mail,
 * time and count, newest first, and Up returns to Home. With no sale it shows its empty text. Ten
 * codes are stocked first, and the transfers use TransferCodesTest's helpers.
 */
package org.ixlenia.app.appcodedistributor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

public class SellingHistoryTest extends AppTest {

    @Test
    public void listsSalesNewestFirstAndUpReturnsHome() throws Exception {
        Home home = TransferCodesTest.stocked(activatedHome("ned@distributor.example"), "10");
        TransferCodes transfer = TransferCodesTest.transferScreen(home);
        TransferCodesTest.fill(transfer, "corner@shop.example", "4");
        TransferCodesTest.confirm();
        // A gap of over a second gives the two sales different times, which the newest-first order
        // needs.
        Thread.sleep(1100); // sales are timed to the second
        TransferCodesTest.fill(transfer, "sales@phonepoint.example", "2");
        TransferCodesTest.confirm();

        click(home, R.id.selling_history_button);
        SellingHistory history = openStarted(SellingHistory.class);
        ListView list = (ListView) history.findViewById(R.id.showSellingHistory);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the later sale. The name comes from the server's answer, since only the e-mail
        // was typed.
        assertEquals("Phone Point", rowText(list, 0, R.id.soldToName));
        assertEquals("sales@phonepoint.example", rowText(list, 0, R.id.soldToEmail));
        assertTrue(rowText(list, 0, R.id.sellingDate).matches(DATE_TIME));
        assertEquals("2", rowText(list, 0, R.id.codeCount));
        assertEquals("Corner Shop", rowText(list, 1, R.id.soldToName));
        assertEquals("4", rowText(list, 1, R.id.codeCount));

        // openUpFrom asserts that Up navigates to Home.
        openUpFrom(history, Home.class);
    }

    @Test
    public void withoutSalesShowsNothingSoldText() throws Exception {
        click(activatedHome("oz@distributor.example"), R.id.selling_history_button);
        SellingHistory history = openStarted(SellingHistory.class);
        assertEquals(View.VISIBLE, history.findViewById(R.id.id_noSelling).getVisibility());
    }
}
