/*
 * Loads locations from the server through the reload button on the settings screen and through the
 * location list, then checks the stored rows, the toasts, how a chosen location is saved and
 * highlighted, and the event-init dialog that follows, both online and offline. The server sends
 * locations as id;name pairs. The tests expect two of them: "Halle A" in the first row and
 * "Foyer", id 7, in the second.
 */
package de.quaviren.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Classes.AppDatabase;
import de.quaviren.idcheck.Classes.Settings;
import de.quaviren.idcheck.Fragments.LocationFragment;
import de.quaviren.idcheck.Fragments.ScanFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LocationTest extends AppTestBase {

    private MenuActivity openSettingsAndLoadLocations() throws Exception {
        MenuActivity activity = start();
        activity.selectFragment(R.id.nav_settings);
        // The main looper is idled after the fragment switch so the settings view exists before
        // its button is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(R.id.reinit_locations).performClick();
        return activity;
    }

    @Test
    public void settingsButtonLoadsAndStoresLocations() throws Exception {
        openSettingsAndLoadLocations();
        waitFor(() -> "Orte erfolgreich geladen.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, AppDatabase.getAppDatabase(context()).locationDao().getAll().size());
        assertEquals("Foyer", AppDatabase.getAppDatabase(context()).locationDao().getAll().get(1).name);
    }

    @Test
    public void failingServerShowsErrorToast() throws Exception {
        // The server has no page under this path, so the request fails and the location table
        // stays empty.
        setting("url", server.getURL() + "missing/");
        MenuActivity activity = openSettingsAndLoadLocations();
        waitFor(() -> "Fehler beim Laden der Orte.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppDatabase.getAppDatabase(context()).locationDao().getAll().isEmpty());

        // A server without locations answers with an empty body.
        ShadowToast.reset();
        setting("url", server.getURL());
        server.locations.clear();
        activity.findViewById(R.id.reinit_locations).performClick();
        // The toast was reset before this request, so a match here comes from the second load, not
        // the first.
        waitFor(() -> "Fehler beim Laden der Orte.".equals(ShadowToast.getTextOfLatestToast()));
    }

    private RecyclerView showLocations(MenuActivity activity) throws Exception {
        activity.selectFragment(R.id.nav_location);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((LocationFragment) activity.getCurrentFragment()).requireLocationsFromServer();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.locations_recylcer_view);
        // Waiting for two items ensures the server reply has reached the adapter.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Measuring and laying out the list creates its child views; without this, getChildAt
        // returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void choosingLocationSavesHighlightsAndInitsEventOnline() throws Exception {
        MenuActivity activity = start();
        RecyclerView list = showLocations(activity);
        assertEquals("Halle A", ((TextView) list.getChildAt(0).findViewById(R.id.location_name)).getText().toString());

        // The second row holds location 7. The list is laid out again after the click so the new
        // text colour of the highlighted row can be read.
        list.getChildAt(1).performClick();
        assertEquals(7, Settings.getInstance(context()).getCurrentActiveLocation());
        assertEquals("Ort gespeichert.", ShadowToast.getTextOfLatestToast());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView chosen = (TextView) list.getChildAt(1).findViewById(R.id.location_name);
        assertEquals(activity.getResources().getColor(R.color.colorAccent), chosen.getCurrentTextColor());

        // The positive button of the dialog starts event init online, which loads three
        // participants and returns to the scan screen.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> AppDatabase.getAppDatabase(context()).deltaDao().getSize() == 3);
        assertTrue(activity.getCurrentFragment() instanceof ScanFragment);
    }

    @Test
    public void offlineInitLetsScanContinueWithoutCheck() throws Exception {
        MenuActivity activity = start();
        RecyclerView list = showLocations(activity);
        setOnline(false);
        // Offline, the first positive press starts init, which fails. The second press accepts the
        // dialog that follows, which turns on continue-without-check and stays off the scan
        // screen.
        list.getChildAt(0).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Settings.getInstance(context()).getContinueWithoutCheck());
        assertEquals("Es wird ohne Prüfung fortgefahren.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getCurrentFragment() instanceof ScanFragment);
    }
}
