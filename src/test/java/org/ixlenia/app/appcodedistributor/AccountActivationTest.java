/*
 * Checks the activation screen reached after registration. A mailed code sets isActivated and
 * starts MainActivity. A short code is refused with a toast, and a wrong code gets the server's
 * failure dialog. A code sent again is still usable once a cut network comes back. Each test uses
 * its own e-mail, because activationScreen registers it on the server that all tests share, and
 * that server refuses a second registration of one address.
 */
package org.ixlenia.app.appcodedistributor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountActivationTest extends AppTest {

    @Test
    public void mailedCodeActivatesAndOpensMainActivity() throws Exception {
        AccountActivation screen = activationScreen("dee@distributor.example");
        assertEquals("dee@distributor.example", ((TextView) screen.findViewById(R.id.dt_emailAddress)).getText().toString());

        // latestCodeMailedTo reads the last entry for this address in the server's outbox, so the
        // typed code is the one the server currently holds.
        type(screen, R.id.verficationCode, latestCodeMailedTo("dee@distributor.example"));
        click(screen, R.id.verify_button);

        assertTrue(preferences().getBoolean("isActivated", false));
        assertEquals(MainActivity.class.getName(), nextStartedScreen());
    }

    @Test
    public void shortOrWrongCodeLeavesAccountUnactivated() throws Exception {
        AccountActivation screen = activationScreen("eve@distributor.example");
        // A three-character code is refused with a toast rather than a server dialog.
        type(screen, R.id.verficationCode, "123");
        click(screen, R.id.verify_button);
        assertEquals("Incorrect Code. Try Again!", ShadowToast.getTextOfLatestToast());

        // A longer but wrong code is answered by the server, whose failure message appears in a
        // Status dialog.
        type(screen, R.id.verficationCode, "wrong-code");
        click(screen, R.id.verify_button);
        assertEquals("Status", dialogTitle());
        assertEquals("Wrong activation code", dialogMessage());
        assertFalse(preferences().getBoolean("isActivated", true));
    }

    @Test
    public void sendCodeAgainMailsANewCodeThatActivates() throws Exception {
        AccountActivation screen = activationScreen("fay@distributor.example");
        // The outbox keeps mails from every earlier test, so the new mail is counted against its
        // size before the click, not against zero.
        int mailsBefore = server.outbox.size();

        click(screen, R.id.send_again_button);
        assertEquals("Status", dialogTitle());
        assertEquals("A new activation code was sent to fay@distributor.example", dialogMessage());
        assertEquals(mailsBefore + 1, server.outbox.size());

        // cutNetwork adds an interceptor that throws IOException on every request of this client,
        // so verifying fails as it would on a lost connection.
        cutNetwork(screen.client);
        type(screen, R.id.verficationCode, latestCodeMailedTo("fay@distributor.example"));
        click(screen, R.id.verify_button);
        assertEquals("Sorry! Error in Sending Request", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences().getBoolean("isActivated", true));
        // nextStartedScreen removes the intent it reads, so null here means the failed request
        // started no screen.
        assertNull(nextStartedScreen());

        // Clearing the interceptors brings the network back, and the code typed before is still in
        // the field, so this click verifies with it.
        screen.client.interceptors().clear();
        click(screen, R.id.verify_button);
        assertTrue(preferences().getBoolean("isActivated", false));
    }
}
