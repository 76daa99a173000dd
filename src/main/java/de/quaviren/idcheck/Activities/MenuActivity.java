/*
 * Hosts the app's screens as fragments swapped into one content frame and chosen from a navigation
 * drawer, and passes app-wide events to whichever fragment is current. onCreate wires the drawer
 * toggle, shows or hides the car-assignment entry from the stored setting, opens the scan screen
 * and registers a connectivity receiver, which onDestroy unregisters. currentFragment is the
 * shared state: selectFragment sets it, and updateSyncText, onNewIntent and getCurrentFragment
 * read it to reach the scan screen or whatever screen is shown. Requests for participants and
 * locations also start here, with handlers that get this activity as their context.
 */
package de.quaviren.idcheck.Activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import de.quaviren.idcheck.Classes.MikPeriodicalDeltaUpdateTask;
import de.quaviren.idcheck.Classes.NetworkReciever;
import de.quaviren.idcheck.Classes.Settings;
import de.quaviren.idcheck.Fragments.CarAssignFragment;
import de.quaviren.idcheck.Fragments.LocationFragment;
import de.quaviren.idcheck.Fragments.ScanFragment;
import de.quaviren.idcheck.Fragments.ScanFragmentInstruction;
import de.quaviren.idcheck.Fragments.SettingsFragment;
import de.quaviren.idcheck.R;
import de.quaviren.idcheck.ResponseHandler.GetLocationsResponseHandler;
import de.quaviren.idcheck.ResponseHandler.UpdateDeltaResponseHandler;

/**
 * The only activity: a navigation drawer over the scan, location, car assignment and settings
 * screens. It opens on the scan screen.
 */
public class MenuActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    Settings settings;
    DrawerLayout drawer;
    NavigationView navigationView;
    ActionBarDrawerToggle toggle;
    /**
     * Set only by selectFragment; it is null until onCreate makes the first call.
     */
    Fragment currentFragment;
    /**
     * Created with the activity and registered in onCreate, so each connectivity change while the
     * activity lives can start submitting the stored offline checks.
     */
    NetworkReciever networkReciever = new NetworkReciever();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        settings = Settings.getInstance(this);
        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // syncState runs after the listener is added, so the drawer icon matches the drawer's
        // current open or closed state.
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Only hides the entry; selectFragment itself does not check this setting and still opens
        // the car-assignment screen when called with its id.
        navigationView.getMenu().findItem(R.id.nav_car_assign).setVisible(settings.getCarAssignmentEnabled());
        selectFragment(R.id.nav_scan);
        // Must stay paired with the unregisterReceiver call in onDestroy, or the receiver outlives
        // the activity.
        registerReceiver(networkReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkReciever);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button to open or close the drawer; any other item falls
        // through to the default handling.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        selectFragment(item.getItemId());
        // Returning true marks the tapped item as selected in the drawer.
        return true;
    }

    /**
     * Shows the screen of a drawer item; any other id shows the scan screen.
     */
    public void selectFragment(int menuItemId) {
        if (menuItemId == R.id.nav_location) {
            currentFragment = new LocationFragment();
        } else if (menuItemId == R.id.nav_car_assign) {
            currentFragment = new CarAssignFragment();
        } else if (menuItemId == R.id.nav_settings) {
            currentFragment = new SettingsFragment();
        } else {
            // Reassigning the id makes setCheckedItem highlight the scan entry even when the id
            // was unknown.
            menuItemId = R.id.nav_scan;
            currentFragment = new ScanFragment();
        }
        // Every call creates a new fragment instance, so picking the entry that is already shown
        // rebuilds that screen from scratch.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, currentFragment).commit();
        navigationView.setCheckedItem(menuItemId);
        drawer.closeDrawer(GravityCompat.START);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Puts the last sync time into the scan instruction while that is shown.
     */
    public void updateSyncText() {
        // Two levels deep: the scan screen holds its own inner fragment, and only the instruction
        // view shows the sync time. The getView check skips that view before it exists or after it
        // is destroyed.
        if (currentFragment instanceof ScanFragment) {
            Fragment inner = ((ScanFragment) currentFragment).currentFragment;
            if (inner instanceof ScanFragmentInstruction && inner.getView() != null) {
                ((ScanFragmentInstruction) inner).setSyncText(getString(R.string.last_sync, settings.getLastSync()));
            }
        }
    }

    /**
     * Downloads all participants of the active location.
     */
    public void initEvent() {
        // Delta id 0 asks for every participant with a delta id above 0, unlike the periodic task,
        // which passes the stored last delta id.
        MikPeriodicalDeltaUpdateTask.requestParticipants(this, 0, new UpdateDeltaResponseHandler(this, "Event", "Teilnehmer laden"));
    }

    public void loadLocations(boolean giveFeedback) {
        // Builds a new client on each call with the common socket factory; giveFeedback is passed
        // to the handler unchanged.
        AsyncHttpClient getLocationsClient = new AsyncHttpClient();
        getLocationsClient.setSSLSocketFactory(Settings.getSSLSocketFactory());
        RequestParams locationParams = new RequestParams();
        locationParams.put("PASSPHRASE", "YOUR_PASSPHRASE");
        getLocationsClient.get(settings.getURL() + "pdaorte.asp", locationParams, new GetLocationsResponseHandler(this, giveFeedback));
    }

    /**
     * NFC tags arrive here through the foreground dispatch of the scan screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Tags that arrive while another screen is shown are dropped.
        if (currentFragment instanceof ScanFragment) {
            ((ScanFragment) currentFragment).handleIntent(intent);
        }
    }
}
