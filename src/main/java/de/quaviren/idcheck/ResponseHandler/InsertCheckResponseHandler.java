/*
 * Interprets the server reply to an online badge check and hands the result to the scan screen.
 * onSuccess splits the body into CRLF lines and reads the first as OK or NOK. It copies every line
 * from the third on into the description. It then matches the third line against known messages to
 * fill name, company and flags of a fresh MikDeltaUpdate, or uses null for an unknown badge. The
 * result is set on the data fragment, which the current ScanFragment then loads. When no HTTP
 * response arrives, onFailure may store the scan as an offline check instead.
 */
package de.quaviren.idcheck.ResponseHandler;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Classes.LogFileWriter;
import de.quaviren.idcheck.Classes.Settings;
import de.quaviren.idcheck.Fragments.ScanFragment;
import de.quaviren.idcheck.Fragments.ScanFragmentDataNew;
import de.quaviren.idcheck.Models.MikDeltaUpdate;
import de.quaviren.idcheck.R;

import java.nio.charset.Charset;

public class InsertCheckResponseHandler extends MikResponseHandler{
    ScanFragmentDataNew dataFragment;
    ScanFragment currentFragment;
    /**
     * The scanned code, kept so that a failed request can be saved as an offline check.
     */
    String code;

    public InsertCheckResponseHandler(Context context, ScanFragment currentFragment, ScanFragmentDataNew dataFragment, String code){
        super(context, "Check", "Daten pr\u00fcfen");
        this.dataFragment = dataFragment;
        this.currentFragment = currentFragment;
        this.code = code;
    }

    @Override
    public void onRetry(int retryNo){
        super.onRetry(retryNo);
        LogFileWriter.appendLog("InserCheck", "Retry no. " + retryNo);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
        super.onSuccess(statusCode, headers, responseBody);

        String response = new String(responseBody, Charset.forName("utf-8"));
        LogFileWriter.appendLog("InsertCheck SUCCESS", response);
        String[] rows = response.split("\r\n");
        MikDeltaUpdate currentCheck = new MikDeltaUpdate();
        currentCheck.description = "";
        // Lines from index 2 on are joined with CRLF after each one: "OK\r\n\r\nWillkommen!\r\nX"
        // gives the description "Willkommen!\r\nX\r\n".
        for (int i = 2; i < rows.length; i++){
            currentCheck.description += rows[i] + "\r\n";
        }

        // A reply that matches none of the listed messages still reaches the fragment, with only
        // the description set and both flags false.
        if(rows[0].equals("NOK")){
            if (rows.length > 2 && rows[2].startsWith("Die Transponder-RFID ist im System nicht bekannt.")){
                Log.e("InsertCheck", "badge unknown");
                // The data fragment receives null for this message instead of an object.
                currentCheck = null;
            }else if (rows.length > 2 && rows[2].startsWith("Der Besucher ist heute nicht zum Mittagessen berechtigt.")){
                if(rows.length > 6){
                    Log.e("InsertCheck", rows[6] + ": no permission");
                    currentCheck.name = rows[6];
                    currentCheck.permission = false;
                }
            }else if (rows.length > 2 && rows[2].startsWith("Der Ausweis wurde deaktiviert.")){
                Log.e("InsertCheck", "badge not valid anymore");
                // Here the message line itself becomes the name.
                currentCheck.name = rows[2];
                currentCheck.permission = false;
            }
        }else if(rows[0].equals("OK")){
            if (rows.length > 2 && (rows[2].startsWith("Willkommen!") || rows[2].startsWith("Auf Wiedersehen!") || rows[2].startsWith("Guten Appetit!"))){
                if(rows.length > 7 && rows[6] != null){
                    Log.e("InsertCheck", rows[6] + ": permission");
                    if(rows[4] != null) currentCheck.title = rows[4];
                    if(rows[5] != null) currentCheck.name = rows[5];
                    if(rows[6] != null) currentCheck.company = rows[6];
                }
                currentCheck.permission = true;
                currentCheck.active = true;
            }
        }

        // The result must be on the data fragment before loadFragment shows it.
        dataFragment.deltaUpdate = currentCheck;
        currentFragment.loadFragment(dataFragment);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
        super.onFailure(statusCode, headers, responseBody, error);

        Log.e("InsertCheckHandler", "Response: " + statusCode);
        LogFileWriter.appendLog("InsertCheckHandler", "Response: " + statusCode);
        Toast.makeText(context, R.string.connection_timeout, Toast.LENGTH_SHORT).show();
        // A status of 0 means no response was received. Only then, with the food-check setting off
        // and the context exactly a MenuActivity, is the scan passed to AddOfflineCheck of the
        // current fragment. That fragment must be a ScanFragment.
        if(statusCode == 0 && !Settings.getInstance(context).getSettingsFoodCheck() && context.getClass() == MenuActivity.class){
            ((ScanFragment)((MenuActivity)context).getCurrentFragment()).AddOfflineCheck(code, "", false, dataFragment);
        }
    }

    @Override
    public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response){
        super.onPreProcessResponse(instance, response);
        LogFileWriter.appendLog("InsertCheckHandler", "Preprocessed Response: " + response.toString());
    }
}
