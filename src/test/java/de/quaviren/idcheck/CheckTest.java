/*
 * Drives the scan screen of MenuActivity through typed codes, NFC intents and direct calls on
 * InsertCheckResponseHandler, then checks three things: the colour and text of the result, the
 * server's log of online checks, and the offline-check table. Helpers put the activity in barcode
 * mode, type a code and press Enter, and wait for the nested result fragment to have a view before
 * reading its background colour. Online tests compare against the server's log of
 * "location;badge;message" strings. Offline tests turn the network off and read the stored checks
 * back by position.
 */
package de.quaviren.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Classes.AppDatabase;
import de.quaviren.idcheck.Dao.MikOfflineCheckDao;
import de.quaviren.idcheck.Fragments.ScanFragment;
import de.quaviren.idcheck.Fragments.ScanFragmentDataNew;
import de.quaviren.idcheck.Fragments.ScanFragmentInstruction;
import de.quaviren.idcheck.Models.MikOfflineCheck;
import de.quaviren.idcheck.ResponseHandler.InsertCheckResponseHandler;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CheckTest extends AppTestBase {

    /**
     * Barcode mode needs all three settings together: both mode flags and scan mode id 2, the same
     * id the barcode switch writes in SettingsTest (NFC is 1). They are set before start() so the
     * screen is built in that mode.
     */
    private MenuActivity startInBarcodeMode() {
        setting("scan_mode_barcode", true);
        setting("scan_mode_nfc", false);
        setting("scan_mode_id", 2);
        return start();
    }

    private void type(MenuActivity activity, String code) {
        EditText field = (EditText) activity.findViewById(R.id.search_text);
        // Robolectric reports the focus only where a test sets it.
        shadowOf(activity).setCurrentFocus(field);
        field.setText(code);
        // A single key-down Enter submits the code here; no key-up is sent.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * ScanFragment swaps its instruction and result screens in the currentFragment field, so the
     * tests read it to learn which one is showing.
     */
    private Object innerFragment(MenuActivity activity) {
        return ((ScanFragment) activity.getCurrentFragment()).currentFragment;
    }

    /** Waits for a result screen and returns its background colour. */
    private int result(MenuActivity activity) throws Exception {
        // The wait needs both the type and a view, so that findViewById below runs only once the
        // result layout is attached.
        waitFor(() -> innerFragment(activity) instanceof ScanFragmentDataNew
                && ((ScanFragmentDataNew) innerFragment(activity)).getView() != null);
        View layout = activity.findViewById(R.id.participant_layout);
        // The cast assumes the result background is a ColorDrawable; any other drawable makes it
        // throw.
        return ((ColorDrawable) layout.getBackground()).getColor();
    }

    private String text(MenuActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int color(MenuActivity activity, int id) {
        return activity.getResources().getColor(id);
    }

    @Test
    public void barcodeCheckShowsResultAndReturnsAfter15Seconds() throws Exception {
        // Location 3 becomes the "ort" parameter. The server logs "3;04A1B2C3;Willkommen!" because
        // this is the badge's first allowed check at that location, so it counts as entering.
        setting("current_active_location", 3);
        MenuActivity activity = startInBarcodeMode();
        type(activity, "04A1B2C3");
        assertEquals(color(activity, R.color.background_color_valid), result(activity));
        assertTrue(text(activity, R.id.participant_info).startsWith("Willkommen!"));
        assertEquals("3;04A1B2C3;Willkommen!", server.checks.get(0));

        // The result screen goes away on its own after about 15 seconds, and the 20000 ms limit
        // leaves room over that. The next assertion makes sure the screen went back to the
        // instructions and not somewhere else.
        waitFor(() -> false == innerFragment(activity) instanceof ScanFragmentDataNew, 20000);
        assertTrue(innerFragment(activity) instanceof ScanFragmentInstruction);
    }

    @Test
    public void onlineReplyKinds() throws Exception {
        // The same badge is checked twice at location 7. The server switches each location;badge
        // pair between entering and leaving, so the second check gets "Auf Wiedersehen!".
        setting("current_active_location", 7);
        MenuActivity activity = startInBarcodeMode();
        type(activity, "04A1B2C3");
        result(activity);
        ((EditText) activity.findViewById(R.id.search_text)).setText("04A1B2C3");
        activity.findViewById(R.id.search_button).performClick();
        waitForText(activity, "Auf Wiedersehen!");

        // This badge has no permission, so the refusal carries name rows: a red result with the
        // name taken from the reply.
        type(activity, "4006381333931");
        waitForText(activity, "Der Besucher");
        assertEquals(color(activity, R.color.background_color_invalid), result(activity));
        assertEquals("Max Muster", text(activity, R.id.participant_name));

        // A deactivated badge gets a refusal with no name rows, which is still shown red.
        type(activity, "0BADC0DE");
        waitForText(activity, "Der Ausweis wurde deaktiviert.");
        assertEquals(color(activity, R.color.background_color_invalid), result(activity));

        // An unknown badge is shown on the accent colour with the title "Ausweis unbekannt" and
        // the typed code as info, not the server's message.
        type(activity, "123");
        waitFor(() -> text(activity, R.id.participant_name).equals("Ausweis unbekannt"));
        assertEquals("123", text(activity, R.id.participant_info));
        assertEquals(color(activity, R.color.background_color_accent), result(activity));

        // A bare status line, and a refusal whose name row is empty, are shown as refused.
        new InsertCheckResponseHandler(activity, (ScanFragment) activity.getCurrentFragment(), new ScanFragmentDataNew(), "123")
                .onSuccess(200, null, "NOK".getBytes());
        assertEquals(color(activity, R.color.background_color_invalid), result(activity));
        // Emptying the name on the server makes the name row of the next refusal empty.
        server.participants.get("4006381333931").name = "";
        type(activity, "4006381333931");
        waitForText(activity, "Der Besucher");
        assertEquals(color(activity, R.color.background_color_invalid), result(activity));
    }

    /** Waits until the result shown starts with the text. */
    private void waitForText(MenuActivity activity, String start) throws Exception {
        // participant_info is checked for null first because the result layout may not be inflated
        // yet while the wait is running.
        waitFor(() -> activity.findViewById(R.id.participant_info) != null && text(activity, R.id.participant_info).startsWith(start));
    }

    @Test
    public void nfcTagIsCheckedOnline() throws Exception {
        setting("current_active_location", 3);
        // Without barcode settings the screen stays in NFC mode. The explanation reports that NFC
        // is not supported, yet a tag intent is still handled below.
        MenuActivity activity = start();
        assertEquals(activity.getString(R.string.no_nfc_supported), text(activity, R.id.explanation_text));

        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        // A mock NFC-A tag with UID bytes 04 A1 B2 C3. The server log below shows that the app
        // sends it as the uppercase hex string 04A1B2C3, the badge the barcode tests type.
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        // The tag reaches the running activity as a new intent.
        controller.newIntent(intent);
        assertEquals(color(activity, R.color.background_color_valid), result(activity));
        assertEquals("3;04A1B2C3;Willkommen!", server.checks.get(0));
    }

    private List<MikOfflineCheck> offlineChecks() {
        return AppDatabase.getAppDatabase(context()).offlineCheckDao().getAll();
    }

    @Test
    public void offlineCheckUsesStoredParticipants() throws Exception {
        setting("current_active_location", 3);
        setting("dot_id", 12);
        MenuActivity activity = startInBarcodeMode();
        // initEvent fills the delta table from the server. Waiting for 3 rows makes sure the
        // offline lookups below find the participants.
        activity.initEvent();
        waitFor(() -> AppDatabase.getAppDatabase(context()).deltaDao().getSize() == 3);
        // From here on no request may reach the server, which the empty check log at the end
        // confirms.
        setOnline(false);

        type(activity, "04A1B2C3");
        assertEquals(color(activity, R.color.background_color_valid), result(activity));
        assertEquals(activity.getString(R.string.scan_success_offline), text(activity, R.id.participant_info));
        // The stored check takes uid U100 from the local participant row and takes location 3 and
        // dot id 12 from the settings.
        MikOfflineCheck stored = offlineChecks().get(0);
        assertEquals("U100", stored.uid);
        assertEquals(3, stored.locationId);
        assertEquals(12, stored.dotId);
        assertTrue(stored.permission);

        // A known participant without permission is still stored, with permission false.
        type(activity, "4006381333931");
        waitFor(() -> offlineChecks().size() == 2);
        assertFalse(offlineChecks().get(1).permission);

        // An unknown code is stored as well, with an empty uid and no permission.
        type(activity, "555");
        waitFor(() -> offlineChecks().size() == 3);
        assertEquals("", offlineChecks().get(2).uid);
        assertFalse(offlineChecks().get(2).permission);
        waitForText(activity, activity.getString(R.string.scan_unknown_offline));
        assertTrue(server.checks.isEmpty());
    }

    @Test
    public void offlineRulesWithoutStoredData() throws Exception {
        // With no location chosen, the check is refused with a toast and nothing is stored.
        MenuActivity activity = startInBarcodeMode();
        setOnline(false);
        type(activity, "04A1B2C3");
        assertEquals("Bitte wählen Sie zuerst einen Ort aus.", ShadowToast.getTextOfLatestToast());

        // With a location and continue_without_check set, a badge with no local data is stored
        // with permission false.
        setting("current_active_location", 3);
        setting("continue_without_check", true);
        type(activity, "04A1B2C3");
        waitFor(() -> offlineChecks().size() == 1);
        assertFalse(offlineChecks().get(0).permission);

        // With food_check also on, an offline check is refused with a no-connection toast and the
        // table keeps its one row.
        setting("food_check", true);
        type(activity, "04A1B2C3");
        assertEquals("Keine Verbindung zum Server.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, offlineChecks().size());
    }

    @Test
    public void checkWithoutResponseFallsBackToOfflineCheck() throws Exception {
        setting("current_active_location", 3);
        MenuActivity activity = startInBarcodeMode();
        ScanFragment scan = (ScanFragment) activity.getCurrentFragment();
        // Status 0 with an IOException stands for no response. The handler then stores the check
        // offline with badge 777 and raises the DAO's submit count to 1.
        new InsertCheckResponseHandler(activity, scan, new ScanFragmentDataNew(), "777").onFailure(0, null, null, new IOException());
        MikOfflineCheckDao dao = AppDatabase.getAppDatabase(context()).offlineCheckDao();
        assertEquals("777", dao.getAll().get(0).badgeId);
        assertEquals(1, dao.getSubmitCount());
    }
}
