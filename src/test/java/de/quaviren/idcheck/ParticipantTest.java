/*
 * Checks how participant deltas reach the local table: through initEvent, through the update that
 * runs on resume, and through raw rows handed straight to UpdateDeltaResponseHandler. A row holds
 * delta id, badge, active, permission and uid, then personal data whose parts are split by a
 * literal backslash-r, with the category in brackets. The highest delta id becomes the last delta
 * update, and a toast counts the rows added.
 */
package de.quaviren.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Classes.AppDatabase;
import de.quaviren.idcheck.Classes.Settings;
import de.quaviren.idcheck.Dao.MikDeltaDao;
import de.quaviren.idcheck.Models.MikDeltaUpdate;
import de.quaviren.idcheck.ResponseHandler.UpdateDeltaResponseHandler;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ParticipantTest extends AppTestBase {

    private MikDeltaDao deltaDao() {
        return AppDatabase.getAppDatabase(context()).deltaDao();
    }

    @Test
    public void initEventStoresParticipantsAndSyncTime() throws Exception {
        setting("current_active_location", 3);
        MenuActivity activity = start();
        activity.initEvent();
        waitFor(() -> deltaDao().getSize() == 3);
        // 3 is the highest delta id among the server's three participants.
        assertEquals(3, Settings.getInstance(context()).getLastDeltaUpdate());
        assertEquals("3 Datensätze hinzugefügt.", ShadowToast.getTextOfLatestToast());
        MikDeltaUpdate erika = deltaDao().getByRFID("04A1B2C3");
        assertEquals("Erika Mustermann", erika.name);
        assertEquals("VIP", erika.category);
        String sync = ((TextView) activity.findViewById(R.id.last_sync_text)).getText().toString();
        assertTrue(sync.matches("Letzte Synchronisation: \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void eofKeepsTheTable() throws Exception {
        setting("current_active_location", 3);
        MenuActivity activity = start();
        activity.initEvent();
        waitFor(() -> deltaDao().getSize() == 3);
        // With no participants the server answers EOF, and the table must keep its three rows.
        // last_sync is cleared so that its refill shows this request has finished.
        server.participants.clear();
        setting("last_sync", "");
        activity.initEvent();
        waitFor(() -> !Settings.getInstance(context()).getLastSync().isEmpty());
        assertEquals(3, deltaDao().getSize());
    }

    @Test
    public void periodicUpdateRunsOnResumeAndFetchesChanges() throws Exception {
        setting("current_active_location", 3);
        // A last delta update of 0 makes the run on resume fetch every participant.
        setting("last_delta_update", 0);
        start();
        waitFor(() -> deltaDao().getSize() == 3);
        assertFalse(deltaDao().getByRFID("4006381333931").permission);

        // change gives the participant the delta id one above the highest. The next request with
        // the stored id 3 therefore returns rows again and raises the stored maximum to 4.
        server.change("4006381333931", true, true);
        controller.pause().resume();
        waitFor(() -> deltaDao().getByRFID("4006381333931").permission);
        assertEquals(4, Settings.getInstance(context()).getLastDeltaUpdate());
    }

    @Test
    public void participantRowsAreParsed() {
        MenuActivity activity = start();
        // A new row may follow on the same line after the sixth field, so the first line holds
        // both AAA and BBB, and CRLF separates it from CCC.
        String rows = "5;AAA;1;0;U5;Dr.\\rAnn\\rFirma A\\r[Presse];6;BBB;0;1;U6;Nur\\rZwei\r\n"
                + "7;CCC;1;1;U7;Herr\\rBob\\rFirma B";
        new UpdateDeltaResponseHandler(activity, "Test", "Test").onSuccess(200, null, rows.getBytes(StandardCharsets.UTF_8));

        assertEquals(3, deltaDao().getSize());
        assertEquals(7, Settings.getInstance(context()).getLastDeltaUpdate());
        MikDeltaUpdate ann = deltaDao().getByRFID("AAA");
        assertEquals("Dr.", ann.title);
        assertEquals("Ann", ann.name);
        assertEquals("Firma A", ann.company);
        assertEquals("Presse", ann.category);
        assertTrue(ann.active);
        assertFalse(ann.permission);
        // The second participant of the first row has only two parts of personal data.
        MikDeltaUpdate second = deltaDao().getByRFID("BBB");
        assertEquals("U6", second.uid);
        // Two parts are not assigned to title and name, so both stay null, while the uid is still
        // read.
        assertNull(second.name);
        assertNull(second.title);
        assertEquals("3 Datensätze hinzugefügt.", ShadowToast.getTextOfLatestToast());

        // A second response replaces the table instead of adding to it, so the size is 1, and the
        // toast uses the singular.
        new UpdateDeltaResponseHandler(activity, "Test", "Test").onSuccess(200, null, "9;DDD;1;1;U9;A\\rB\\rC".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, deltaDao().getSize());
        assertEquals("1 Datensatz hinzugefügt.", ShadowToast.getTextOfLatestToast());
    }
}
