/*
 * Watches connectivity broadcasts. Once the device is online and the database holds unsent offline
 * checks, it sends them to the server one per request. SubmitOfflineChecks starts the chain with
 * the first pending row. The handler carries that row and, as the method comment says, marks it
 * sent and calls back here. isConnected is also used by other callers, such as the periodic delta
 * task.
 */
package de.quaviren.idcheck.Classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import de.quaviren.idcheck.Models.MikOfflineCheck;
import de.quaviren.idcheck.ResponseHandler.OfflineCheckResponseHandler;

import java.util.List;

/**
 * Submits the stored offline checks when the network comes back, and holds the shared client.
 */
public class NetworkReciever extends BroadcastReceiver {
    /**
     * Created lazily on the first getClient call and then reused by every caller.
     */
    private static AsyncHttpClient client;

    public static AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient();
            client.setSSLSocketFactory(Settings.getSSLSocketFactory());
        }
        return client;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // isConnectedOrConnecting also counts a network that is still being set up; a null active
        // network means no connection at all.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Sends the first unsent offline check. Its handler marks it sent and calls this again while
     * unsent checks are left.
     */
    public static void SubmitOfflineChecks(Context context) {
        List<MikOfflineCheck> notDelivered = AppDatabase.getAppDatabase(context).offlineCheckDao().getNotDelivered();
        // An empty list ends the chain of submissions.
        if (notDelivered.isEmpty()) return;
        MikOfflineCheck check = notDelivered.get(0);
        OfflineCheckResponseHandler handler = new OfflineCheckResponseHandler(context);
        // Only this one check is handed over, so each response belongs to exactly one row.
        handler.currentOfflineChecks.add(check);
        RequestParams params = new RequestParams();
        params.put("passphrase", "YOUR_PASSPHRASE");
        params.put("rfid", check.badgeId);
        params.put("uid", check.uid);
        params.put("ort", check.locationId);
        params.put("time", check.timestamp);
        // The boolean is sent as 1 or 0.
        params.put("permission", check.permission ? 1 : 0);
        params.put("checkid", check.checkId);
        params.put("dotid", check.dotId);
        AsyncHttpClient offlineCheckClient = new AsyncHttpClient();
        offlineCheckClient.setSSLSocketFactory(Settings.getSSLSocketFactory());
        offlineCheckClient.get(Settings.getInstance(context).getURL() + "insertofflinecheck.asp", params, handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The count query avoids loading full rows when nothing is pending; SubmitOfflineChecks
        // then loads the rows itself.
        if (isConnected(context) && AppDatabase.getAppDatabase(context).offlineCheckDao().getSubmitCount() > 0) {
            SubmitOfflineChecks(context);
        }
    }
}
