/*
 * Exercises the settings screen: switches and text fields that write to Settings as they change,
 * the delete buttons for participant data and offline checks, and the log entry written when the
 * screen opens. After each action, Settings is read back through its singleton. Deleting
 * participant data needs a confirmation dialog, while deleting offline checks does not.
 */
package de.quaviren.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.widget.Switch;
import android.widget.TextView;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Classes.AppDatabase;
import de.quaviren.idcheck.Classes.LogFileWriter;
import de.quaviren.idcheck.Classes.Settings;
import de.quaviren.idcheck.Models.MikDeltaUpdate;
import de.quaviren.idcheck.Models.MikOfflineCheck;

import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    private MenuActivity openSettings() {
        MenuActivity activity = start();
        activity.selectFragment(R.id.nav_settings);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void enter(MenuActivity activity, int field, String text) {
        TextView view = (TextView) activity.findViewById(field);
        view.setText(text);
        // A key-down Enter commits the field's text, as in CheckTest.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void switchesAndFieldsSaveAllSettings() {
        setting("dot_id", 5);
        MenuActivity activity = openSettings();
        Settings settings = Settings.getInstance(context());
        assertEquals("5", ((TextView) activity.findViewById(R.id.dot_id)).getText().toString());
        Switch barcode = (Switch) activity.findViewById(R.id.barcode_switch);
        Switch nfc = (Switch) activity.findViewById(R.id.nfc_switch);
        // NFC is the mode switched on by default.
        assertTrue(nfc.isChecked());

        // The two mode switches exclude each other: turning one on turns the other off and writes
        // scan mode id 2 for barcode or 1 for NFC, with a confirmation toast.
        barcode.setChecked(true);
        assertFalse(nfc.isChecked());
        assertTrue(settings.getScanModeBarcode());
        assertFalse(settings.getScanModeNFC());
        assertEquals(2, settings.getScanModeId());
        assertEquals("Einstellungen gespeichert.", ShadowToast.getTextOfLatestToast());

        nfc.setChecked(true);
        assertFalse(barcode.isChecked());
        assertEquals(1, settings.getScanModeId());

        enter(activity, R.id.car_assignment_account, "quaviren");
        assertEquals("quaviren", settings.getAccountPrefix());
        enter(activity, R.id.dot_id, "17");
        assertEquals(17, settings.getDotId());
        // A dot id that is not a number is refused with a toast, and the old value 17 is kept.
        enter(activity, R.id.dot_id, "x7");
        assertEquals(17, settings.getDotId());
        assertEquals("Die Dot-ID muss eine Zahl sein.", ShadowToast.getTextOfLatestToast());

        ((Switch) activity.findViewById(R.id.food_check)).setChecked(true);
        assertTrue(settings.getSettingsFoodCheck());
        ((Switch) activity.findViewById(R.id.car_assignment_switch)).setChecked(true);
        assertTrue(settings.getCarAssignmentEnabled());
        // Turning on car assignment also shows its drawer entry, which is hidden at start.
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_car_assign).isVisible());
    }

    @Test
    public void deleteLocalDataAfterConfirmation() {
        setting("current_active_location", 3);
        setting("last_delta_update", 9);
        setting("last_sync", "10:00:00");
        AppDatabase db = AppDatabase.getAppDatabase(context());
        MikDeltaUpdate participant = new MikDeltaUpdate();
        participant.deltaId = 9;
        db.deltaDao().insertDeltaUpdateList(Collections.singletonList(participant));
        MenuActivity activity = openSettings();

        // The click only opens the dialog; the data stays until the positive button is pressed.
        activity.findViewById(R.id.delete).performClick();
        assertEquals(1, db.deltaDao().getSize());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.deltaDao().getSize());
        Settings settings = Settings.getInstance(context());
        // Deleting resets the location and the last delta update to -1 and clears the last sync.
        assertEquals(-1, settings.getCurrentActiveLocation());
        assertEquals(-1, settings.getLastDeltaUpdate());
        assertEquals("", settings.getLastSync());
    }

    @Test
    public void deleteOfflineChecksAndLogThemOnOpening() throws Exception {
        MikOfflineCheck check = new MikOfflineCheck();
        check.badgeId = "LOGGED1";
        AppDatabase.getAppDatabase(context()).offlineCheckDao().insertOfflineChecks(check);
        MenuActivity activity = openSettings();
        // Opening the screen logs the offline checks: a timestamp, the OFFLINE_CHECKS tag, then
        // each check's toString on its own line. id=1 is the key of the only stored row.
        String log = new String(Files.readAllBytes(LogFileWriter.getLogFile().toPath()), "UTF-8");
        assertTrue(log.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d OFFLINE_CHECKS: ,\nMikOfflineCheck\\{id=1, [^\n]*badgeId='LOGGED1'.*"));

        // This button deletes without asking for confirmation.
        activity.findViewById(R.id.deleteOfflineChecks).performClick();
        assertTrue(AppDatabase.getAppDatabase(context()).offlineCheckDao().getAll().isEmpty());
    }
}
