/*
 * Checks registration. A valid form saves the id, e-mail, stored password, database name, flags
 * and country code in the StartupInfo preferences, then starts MainActivity. A blank town, a
 * malformed e-mail or a short password is refused with a toast, and nothing is sent. A second
 * registration of one e-mail shows the server's refusal, or a toast when the network is down.
 */
package org.ixlenia.app.appcodedistributor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterDistributorTest extends AppTest {

    @Test
    public void registrationIsSavedAndOpensMainActivity() throws Exception {
        register("ann@distributor.example");

        int id = preferences().getInt("ID", 0);
        assertTrue(id > 0);
        assertEquals("ann@distributor.example", preferences().getString("Username", ""));
        // The stored password is not the typed secret5 but this fixed 32-hex-digit string.
        assertEquals("be9def7b6f26c7d22e34b7c0f478e2ba", preferences().getString("Password", ""));
        // The database name is d followed by the id the server assigned; for example, id 3 gives
        // d3.
        assertEquals("d" + id, preferences().getString("dbName", ""));
        assertTrue(preferences().getBoolean("isRegistered", false));
        assertFalse(preferences().getBoolean("isActivated", true));
        assertEquals(0, preferences().getInt("codesLeft", -1));
        // countryCode is saved as 00, although the country field holds other text.
        assertEquals("00", preferences().getString("countryCode", ""));
        assertNotNull(latestCodeMailedTo("ann@distributor.example"));
        assertEquals(MainActivity.class.getName(), nextStartedScreen());
    }

    @Test
    public void refusesEmptyFieldBadEmailAndShortPassword() throws Exception {
        String[][] cases = {{"town", "", "Enter Town"}, {"email", "bob.distributor.example", "Enter Valid Email Address"},
                {"password", "1234", "Password short. Enter again"}};
        int mailsBefore = server.outbox.size();
        for (String[] refused : cases) {
            RegisterDistributor screen = filledRegistration("bob@distributor.example");
            // The field is looked up by its resource name, so each case spoils just that field.
            // The others keep the values filledRegistration typed.
            type(screen, screen.getResources().getIdentifier(refused[0], "id", screen.getPackageName()), refused[1]);
            // The reset makes sure the toast read below belongs to this case and was not left over
            // from the one before.
            ShadowToast.reset();
            click(screen, R.id.register_button);
            assertEquals(refused[2], ShadowToast.getTextOfLatestToast());
        }
        // No mail, no dialog and no started screen across all three cases means each refusal
        // stopped the form before a request reached the server.
        assertEquals(mailsBefore, server.outbox.size());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(nextStartedScreen());
    }

    @Test
    public void secondRegistrationOfOneEmailShowsServerMessage() throws Exception {
        register("cy@distributor.example");
        // This consumes the intent the first registration started, so the null check later sees
        // only what the second attempt started.
        nextStartedScreen();
        preferences().edit().clear().commit(); // a second device
        RegisterDistributor screen = filledRegistration("cy@distributor.example");
        click(screen, R.id.register_button);

        assertEquals("Registration Error", dialogTitle());
        assertEquals("The e-mail cy@distributor.example is already registered", dialogMessage());
        assertNull(nextStartedScreen());

        cutNetwork(screen.client);
        // With the network cut, the failed request shows a toast and adds no dialog, as the
        // unchanged count of shown dialogs proves.
        int dialogsShown = ShadowDialog.getShownDialogs().size();
        click(screen, R.id.register_button);
        assertEquals("Sorry! Error in Sending Request", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogsShown, ShadowDialog.getShownDialogs().size());
    }
}
