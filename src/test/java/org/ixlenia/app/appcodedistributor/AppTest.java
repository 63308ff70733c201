package org.ixlenia.app.appcodedistributor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.AlertDialog;
import android.app.IActivityClientController;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.DistributorIndex;

/** Drives the app's screens as the host joins them, against the server stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static DistributorIndex server;
    /** How the app and the server write a purchase or sale time. */
    static final String DATE_TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    @Before
    public void startServer() throws Exception {
        if (server == null) server = DistributorIndex.start(URI.create(System.getProperty("serverURL")).getPort());
    }

    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Opens the screen that the app started last, which must be the one expected. */
    static <T extends Activity> T openStarted(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Presses Up in the action bar and opens the screen that the framework is asked to navigate up to. */
    static <T extends Activity> T openUpFrom(Activity screen, Class<T> expected) {
        Intent[] up = new Intent[1];
        IActivityClientController host = ActivityClient.setActivityClientController((IActivityClientController)
                Proxy.newProxyInstance(IActivityClientController.class.getClassLoader(),
                        new Class<?>[]{IActivityClientController.class}, (proxy, method, args) -> {
                            if (method.getName().equals("navigateUpTo")) up[0] = (Intent) args[1];
                            return method.getReturnType() == boolean.class ? (Object) false : null;
                        }));
        try {
            shadowOf(screen).clickMenuItem(android.R.id.home);
        } finally {
            ActivityClient.setActivityClientController(host);
        }
        assertEquals(expected.getName(), up[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, up[0]).setup().get();
    }

    static String nextStartedScreen() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Runs what waits on the main thread, waits for the AsyncTasks it sent, then runs what they posted. */
    static void finishBackgroundWork() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes each request of this client fail as a lost connection does. */
    static void cutNetwork(OkHttpClient client) {
        client.interceptors().add(chain -> {
            throw new IOException("network is down");
        });
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        finishBackgroundWork();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String dialogTitle() {
        return shadowOf(latestDialog()).getTitle().toString();
    }

    static String dialogMessage() {
        return ((TextView) latestDialog().findViewById(R.id.dt_alert_message)).getText().toString();
    }

    static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("StartupInfo", Context.MODE_PRIVATE);
    }

    /** Fills every field of the screen that MainActivity opens first. */
    static RegisterDistributor filledRegistration(String email) {
        open(MainActivity.class);
        RegisterDistributor screen = openStarted(RegisterDistributor.class);
        int[] fields = {R.id.name, R.id.address, R.id.town, R.id.city, R.id.country, R.id.postCode, R.id.phone,
                R.id.profession};
        for (int field : fields) type(screen, field, "O'Neil field " + field);
        type(screen, R.id.email, email);
        type(screen, R.id.password, "secret5");
        return screen;
    }

    static void register(String email) throws Exception {
        click(filledRegistration(email), R.id.register_button);
    }

    static String latestCodeMailedTo(String email) {
        String code = null;
        synchronized (server.outbox) {
            for (String[] mail : server.outbox) if (mail[0].equals(email)) code = mail[1];
        }
        return code;
    }

    /** Registers, then opens the activation screen, as MainActivity routes. */
    static AccountActivation activationScreen(String email) throws Exception {
        register(email);
        openStarted(MainActivity.class);
        return openStarted(AccountActivation.class);
    }

    /** Registers, then activates with the mailed code, as MainActivity routes; returns the Home it opens. */
    static Home activatedHome(String email) throws Exception {
        AccountActivation activation = activationScreen(email);
        type(activation, R.id.verficationCode, latestCodeMailedTo(email));
        click(activation, R.id.verify_button);
        openStarted(MainActivity.class);
        return openStarted(Home.class);
    }
}
