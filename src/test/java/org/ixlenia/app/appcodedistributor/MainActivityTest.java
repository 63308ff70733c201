/*
 * Checks that MainActivity starts RegisterDistributor when the preferences are empty,
 * AccountActivation once registered but not activated, and Home once both flags are true.
 */
package org.ixlenia.app.appcodedistributor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void routesByRegisteredAndActivated() {
        open(MainActivity.class);
        assertEquals(RegisterDistributor.class.getName(), nextStartedScreen());

        preferences().edit().putBoolean("isRegistered", true).putBoolean("isActivated", false).commit();
        open(MainActivity.class);
        assertEquals(AccountActivation.class.getName(), nextStartedScreen());

        // isRegistered stays true from the edit before; only isActivated changes.
        preferences().edit().putBoolean("isActivated", true).commit();
        open(MainActivity.class);
        assertEquals(Home.class.getName(), nextStartedScreen());
    }
}
