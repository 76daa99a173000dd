/*
 * Checks the screen MenuActivity starts on: the scan fragment, the drawer entries shown by default
 * and the barcode field hidden in NFC mode. It also checks the field, instruction and last sync
 * text shown in barcode mode, and that pausing and resuming keeps the fragment the user switched
 * to.
 */
package de.quaviren.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Fragments.ScanFragment;
import de.quaviren.idcheck.Fragments.SettingsFragment;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void opensOnScanScreenWithDrawer() {
        MenuActivity activity = start();
        assertTrue(activity.getCurrentFragment() instanceof ScanFragment);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_scan).isVisible());
        assertTrue(menu.findItem(R.id.nav_location).isVisible());
        assertTrue(menu.findItem(R.id.nav_settings).isVisible());
        assertFalse(menu.findItem(R.id.nav_car_assign).isVisible());
        // NFC mode (scan mode 1) hides the barcode field.
        assertEquals(View.GONE, activity.findViewById(R.id.scan_layout).getVisibility());
    }

    @Test
    public void barcodeModeShowsFieldInstructionAndSyncTime() {
        setting("scan_mode_barcode", true);
        setting("scan_mode_nfc", false);
        setting("scan_mode_id", 2);
        // The stored last_sync text is shown unchanged after the "Letzte Synchronisation: "
        // prefix.
        setting("last_sync", "12:30:00");
        MenuActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_layout).getVisibility());
        assertEquals(activity.getString(R.string.explanation_barcode), ((TextView) activity.findViewById(R.id.explanation_text)).getText().toString());
        assertEquals("Letzte Synchronisation: 12:30:00", ((TextView) activity.findViewById(R.id.last_sync_text)).getText().toString());
    }

    @Test
    public void returningToAnotherScreenKeepsRunning() {
        MenuActivity activity = start();
        activity.selectFragment(R.id.nav_settings);
        // Pausing and resuming must not go back to the scan screen, so the settings fragment stays
        // first in the fragment manager.
        controller.pause().resume();
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof SettingsFragment);
    }
}
