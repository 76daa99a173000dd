/*
 * Robolectric tests of the car-assignment screen against two stub servers: the ID-check stub from
 * the base class and a tracking stub that serves two vehicles. Each test stores an account prefix
 * and enables car assignment before starting the activity. The screen is driven by typing codes
 * into the driver field and pressing Enter. Tests wait on status texts and driver names, because
 * the screen's requests complete asynchronously. The tests cover assigning and releasing drivers,
 * requests whose server has gone away, a rejected account and the offline case.
 */
package de.quaviren.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Fragments.CarAssignFragment;
import de.quaviren.idcheck.stubs.TrackingServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CarAssignTest extends AppTestBase {
    private TrackingServer tracking;
    private MenuActivity activity;

    @Before
    public void startTracking() throws Exception {
        // Started on a system-chosen port and stored as car_api_url before any activity starts, so
        // the screen talks to the stub.
        tracking = new TrackingServer(0, "stubs/tracking-data.txt");
        setting("car_api_url", tracking.getURL());
        // wrongAccountAndOffline replaces this with an account whose login fails.
        setting("account_prefix", "quaviren");
        setting("car_assignment_enabled", true);
    }

    @After
    public void stopTracking() {
        tracking.stop();
    }

    private Spinner openCarAssignment() throws Exception {
        activity = start();
        activity.selectFragment(R.id.nav_car_assign);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner spinner = (Spinner) activity.findViewById(R.id.vehicle_spinner);
        // The list counts as loaded once the adapter holds the two vehicles of the tracking data.
        settle(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
        return spinner;
    }

    /** Waits with the clock running, so that layout passes and spinner selections happen. */
    private void settle(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            // Each poll advances the fake clock by 50 ms before checking, on top of waitFor's own
            // idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    private void scan(String code) {
        EditText field = (EditText) activity.findViewById(R.id.driver_id_input);
        // Focus is put on the field through the shadow activity, and the Enter key-down then
        // submits the typed code.
        shadowOf(activity).setCurrentFocus(field);
        field.setText(code);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void settleOnStatus(String status) throws Exception {
        settle(() -> text(R.id.vehicle_assign_status).equals(status));
    }

    @Test
    public void assignsAndReleasesDrivers() throws Exception {
        Spinner spinner = openCarAssignment();
        // A plate typed into the driver field selects that vehicle, here entry 1 of 2. The
        // selection and its status text are already set when the next lines assert them.
        scan("B-QV 200");
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals("B-QV 200 ausgewählt.", text(R.id.vehicle_assign_status));
        settle(() -> text(R.id.driver_1_headline).startsWith("B-QV 200"));

        // With a vehicle chosen, driver codes fill the slots: F1 goes to slot 1 and F2 to slot 2.
        // A third code while both slots are taken is refused at once, with no wait.
        scan("F1");
        settleOnStatus("Zuordnung erfolgreich");
        settle(() -> text(R.id.driver1_name).equals("Anna Fahrer"));
        scan("F2");
        settle(() -> text(R.id.driver2_name).equals("Bernd Lenker"));
        scan("F3");
        assertEquals("Bitte zuerst einen Fahrer löschen", text(R.id.vehicle_assign_status));

        // Removing driver 1 and confirming with the positive button moves driver 2 up into slot 1
        // and frees slot 2.
        activity.findViewById(R.id.driver_remove).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        settle(() -> text(R.id.driver1_name).equals("Bernd Lenker") && text(R.id.driver2_name).equals("Frei"));

        scan("F3");
        settle(() -> text(R.id.driver2_name).equals("Jörg Steuer"));
        // Removing driver 2 and answering with the negative button releases the whole vehicle, so
        // slot 1 ends up free as well.
        activity.findViewById(R.id.driver2_remove).performClick();
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        settleOnStatus("Fahrzeug erfolgreich freigegeben");
        settle(() -> text(R.id.driver1_name).equals("Frei"));

        // An unknown driver code and an unknown vehicle id each get their own status text from the
        // tracking stub.
        scan("X9");
        settleOnStatus("Fahrer nicht gefunden");
        ((CarAssignFragment) activity.getCurrentFragment()).assignDriver("V999", "F1", "");
        settleOnStatus("Fahrzeug nicht gefunden");
    }

    @Test
    public void requestsWithoutResponseCloseTheirDialog() throws Exception {
        openCarAssignment();
        scan("B-QV 200");
        // Once the stub is stopped, the next requests fail. They must still close their progress
        // dialogs and give focus back to the driver field for the next scan.
        tracking.stop();
        scan("F1");
        Dialog assigning = ShadowDialog.getLatestDialog();
        assertEquals("Fahrer übermitteln", shadowOf(assigning).getTitle().toString());
        settle(() -> !assigning.isShowing());
        assertTrue(activity.findViewById(R.id.driver_id_input).hasFocus());

        // A refresh of the vehicle list against the stopped server checks the loading dialog the
        // same way.
        activity.findViewById(R.id.refresh_button).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Fahrzeuge laden", shadowOf(loading).getTitle().toString());
        settle(() -> !loading.isShowing());
    }

    @Test
    public void wrongAccountAndOffline() throws Exception {
        setting("account_prefix", "unbekannt");
        activity = start();
        activity.selectFragment(R.id.nav_car_assign);
        // The failed login shows up as status text, and the loading dialog opened for the attempt
        // must already be closed.
        settleOnStatus("Anmeldung nicht erfolgreich. Bitte überprüfen Sie die Account-ID");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Fahrzeuge laden", shadowOf(loading).getTitle().toString());
        assertFalse(loading.isShowing());

        // While offline, a refresh reports the missing connection as a toast at once, with no
        // waiting.
        setOnline(false);
        activity.findViewById(R.id.refresh_button).performClick();
        assertEquals("Keine Verbindung zum Server.", ShadowToast.getTextOfLatestToast());
    }
}
