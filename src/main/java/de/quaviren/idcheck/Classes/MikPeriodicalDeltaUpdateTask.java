package de.quaviren.idcheck.Classes;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import de.quaviren.idcheck.ResponseHandler.UpdateDeltaResponseHandler;

/**
 * Asks for the participants changed at the active location since the last stored delta id. The
 * result is only logged, no progress dialog is shown.
 */
public class MikPeriodicalDeltaUpdateTask implements Runnable {
    private Context context;
    private boolean killed;

    public MikPeriodicalDeltaUpdateTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        if (killed || !NetworkReciever.isConnected(context)) return;
        requestParticipants(context, Settings.getInstance(context).getLastDeltaUpdate(),
                new UpdateDeltaResponseHandler(context, "Delta", "Teilnehmer aktualisieren", true));
    }

    public void kill() {
        killed = true;
    }

    /**
     * Requests the participants of the active location with a delta id above lastDeltaId.
     */
    public static void requestParticipants(Context context, int lastDeltaId, UpdateDeltaResponseHandler handler) {
        Settings settings = Settings.getInstance(context);
        RequestParams params = new RequestParams();
        params.put("passphrase", "YOUR_PASSPHRASE");
        params.put("ort", settings.getCurrentActiveLocation());
        params.put("delta", lastDeltaId);
        AsyncHttpClient deltaClient = new AsyncHttpClient();
        deltaClient.setSSLSocketFactory(Settings.getSSLSocketFactory());
        deltaClient.get(settings.getURL() + "pdadelta.asp", params, handler);
    }
}
