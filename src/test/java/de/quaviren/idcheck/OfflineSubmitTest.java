/*
 * Puts offline checks straight into the database, then makes sure the app sends each of them to
 * the server. This happens both when the app starts with a network and when a connectivity
 * broadcast arrives after the network returns. Success shows as the DAO's submit count falling to
 * zero, with the server holding one parameter map per check, in order.
 */
package de.quaviren.idcheck;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import de.quaviren.idcheck.Classes.AppDatabase;
import de.quaviren.idcheck.Dao.MikOfflineCheckDao;
import de.quaviren.idcheck.Models.MikOfflineCheck;

import java.util.Map;

import org.junit.Test;

public class OfflineSubmitTest extends AppTestBase {

    /**
     * Every field except the badge is fixed, so each submitted map can be matched to its badge.
     * Permission true arrives as "1".
     */
    private MikOfflineCheckDao storeChecks(String... badges) {
        MikOfflineCheckDao dao = AppDatabase.getAppDatabase(context()).offlineCheckDao();
        for (String badge : badges) {
            MikOfflineCheck check = new MikOfflineCheck();
            check.badgeId = badge;
            check.uid = "U-" + badge;
            check.locationId = 3;
            check.permission = true;
            check.checkId = "id-" + badge;
            check.dotId = 4;
            check.timestamp = 1000;
            dao.insertOfflineChecks(check);
        }
        return dao;
    }

    @Test
    public void resumeWithNetworkSubmitsEachCheck() throws Exception {
        MikOfflineCheckDao dao = storeChecks("A1", "B2");
        start();
        waitFor(() -> dao.getSubmitCount() == 0);
        assertEquals(2, server.offlineChecks.size());
        Map<String, String> first = server.offlineChecks.get(0);
        assertEquals("A1", first.get("rfid"));
        assertEquals("U-A1", first.get("uid"));
        assertEquals("3", first.get("ort"));
        assertEquals("1", first.get("permission"));
        assertEquals("id-A1", first.get("checkid"));
        assertEquals("4", first.get("dotid"));
        assertEquals("B2", server.offlineChecks.get(1).get("rfid"));
    }

    @Test
    public void networkComingBackSubmitsChecks() throws Exception {
        setOnline(false);
        start();
        // The checks are stored after an offline start, so only the broadcast below can trigger
        // their submission.
        MikOfflineCheckDao dao = storeChecks("C3");
        setOnline(true);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> dao.getSubmitCount() == 0);
        assertEquals("C3", server.offlineChecks.get(0).get("rfid"));
    }
}
