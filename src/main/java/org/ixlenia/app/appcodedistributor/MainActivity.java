/*
 * Routes the user at launch from the "isActivated" and "isRegistered" flags in "StartupInfo",
 * starting Home, AccountActivation or RegisterDistributor.
 */
package org.ixlenia.app.appcodedistributor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends ActionBarActivity {
    private static final String PREFERENCE_STARTUP_FILE = "StartupInfo";
    private static final int PREFERENCE_MODE_PRIVATE = MODE_PRIVATE;
    private SharedPreferences preferenceSettingsStartUpInfo;
    private SharedPreferences.Editor preferenceEditorStartUpInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.hide();
        setContentView(R.layout.activity_main);
        Boolean Activated = false;
        Boolean Registered = false;

        // A missing key leaves Activated false, so a fresh install counts as not activated.
        if(getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).contains("isActivated"))
            Activated = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getBoolean("isActivated",false);
         // getBoolean's true default is never reached because the key is checked first; a missing
         // key leaves Registered false.
         if(getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).contains("isRegistered"))
             Registered = getSharedPreferences(PREFERENCE_STARTUP_FILE, PREFERENCE_MODE_PRIVATE).getBoolean("isRegistered",true);
        // Both flags set goes to Home, registered only to AccountActivation, and neither to
        // RegisterDistributor. Activated without registered starts nothing and leaves this layout
        // showing.
        if(Activated && Registered) {
            Intent intent = new Intent(getApplicationContext(), Home.class);
            startActivity(intent);
        } else if(!Activated && Registered){
            Intent intent = new Intent(getApplicationContext(),AccountActivation.class);
            startActivity(intent);
        } else if(!Activated && !Registered){
            Intent intent = new Intent(getApplicationContext(),RegisterDistributor.class);
            startActivity(intent);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
