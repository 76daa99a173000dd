/*
 * Handles the reply to submitting one stored offline check and drives the submission loop. The
 * caller puts the check being sent into currentOfflineChecks. On success, that row gets a sent
 * time. While getSubmitCount stays above zero, NetworkReciever.SubmitOfflineChecks is called
 * again. A failure only logs and leaves the row's sent value unchanged.
 */
package de.quaviren.idcheck.ResponseHandler;

import android.content.Context;
import android.util.Log;

import cz.msebera.android.httpclient.Header;

import de.quaviren.idcheck.Classes.AppDatabase;
import de.quaviren.idcheck.Classes.LogFileWriter;
import de.quaviren.idcheck.Classes.NetworkReciever;
import de.quaviren.idcheck.Dao.MikOfflineCheckDao;
import de.quaviren.idcheck.Models.MikOfflineCheck;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class OfflineCheckResponseHandler extends MikResponseHandler {
    /**
     * On success only the first entry is marked sent, and clear() drops any others.
     */
    public List<MikOfflineCheck> currentOfflineChecks = new ArrayList<>();
    MikOfflineCheckDao offlineCheckDao;

    public OfflineCheckResponseHandler(Context context){
        super(context, "Checks", "Offline Checks \u00fcbermitteln");
        offlineCheckDao = AppDatabase.getAppDatabase(context).offlineCheckDao();
    }

    @Override
    public void onStart(){
        super.onStart();
        Log.e("OfflineCheckHandler", "Starting with " + getRequestURI());
        LogFileWriter.appendLog("OfflineCheckHandler", "Starting with " + getRequestURI());
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
        super.onSuccess(statusCode, headers, responseBody);

        String response = new String(responseBody, Charset.forName("utf-8"));
        Log.e("OfflineCheckHandler", response);
        // The list is cleared right after, so a later success of this handler does not mark the
        // same row again.
        if(!currentOfflineChecks.isEmpty()) offlineCheckDao.setSentForId(currentOfflineChecks.get(0).id, System.currentTimeMillis());
        currentOfflineChecks.clear();
        // Keep submitting until no unsent checks are left
        if(offlineCheckDao.getSubmitCount() > 0){
            // Each round trip marks one row, so the count has to fall with every success for the
            // loop to end.
            NetworkReciever.SubmitOfflineChecks(context);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
        super.onFailure(statusCode, headers, responseBody, error);
        Log.e("OfflineCheckHandler", "Failure-Response: " + statusCode);
        LogFileWriter.appendLog("OfflineCheckHandler", "Failure-Response: " + statusCode);
    }
}
