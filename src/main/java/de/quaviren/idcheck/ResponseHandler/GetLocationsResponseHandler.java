/*
 * Handles the server reply to a location request. It parses the body as alternating id and name
 * fields, stores the resulting locations through the location DAO, and refreshes an attached
 * LocationAdapter. The successful flag is set in onSuccess and read in onFinish, and it decides
 * whether an error toast is shown once the request ends. A success toast appears only when the
 * caller asked for feedback in the constructor. setAdapter must be called before the request
 * completes for the list to refresh.
 */
package de.quaviren.idcheck.ResponseHandler;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import de.quaviren.idcheck.Classes.AppDatabase;
import de.quaviren.idcheck.Classes.LogFileWriter;
import de.quaviren.idcheck.Models.MikLocation;
import de.quaviren.idcheck.R;
import de.quaviren.idcheck.RecyclerViewAdapter.LocationAdapter;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class GetLocationsResponseHandler extends MikResponseHandler{

    /**
     * Stays false unless onSuccess parses the whole body, so onFinish also reports requests that
     * failed outright.
     */
    private boolean successful;
    private boolean giveFeedback;
    LocationAdapter adapter;

    public GetLocationsResponseHandler(Context context){
        super(context, "Orte", "Orte laden");
        giveFeedback = false;
    }

    public GetLocationsResponseHandler(Context context, boolean giveFeedback){
        super(context, "Orte", "Orte laden");
        this.giveFeedback = giveFeedback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String response = new String(responseBody, Charset.forName("utf-8"));
        Log.e("LocationFragment", "Response: " +  response);
        LogFileWriter.appendLog("LocationFragment", "Response: " +  response);
        successful = true;

        // Response alternates id and name, separated by ';'
        String[] rawLocations = response.split(";");
        ArrayList<MikLocation> locations = new ArrayList<>();

        // Even indexes start a new location with that id, and odd ones name it. "1;Hall;2;Gate"
        // yields (1, Hall) and (2, Gate), while "1;Hall;2" leaves location 2 with a null name.
        for (int i = 0; i < rawLocations.length; i++){
            if (i % 2 == 0){
                locations.add(new MikLocation());
                try {
                    locations.get(locations.size() - 1).id = Integer.valueOf(rawLocations[i]);
                } catch (NumberFormatException e) {
                    // An empty body or an id that is no number makes the load fail.
                    successful = false;
                    // Returning here skips the insert, so a partly parsed list is never stored.
                    return;
                }
            }else{
                locations.get(locations.size() - 1).name = rawLocations[i];
            }
        }

        // All parsed locations are written in one call before the adapter rereads the table.
        AppDatabase.getAppDatabase(context).locationDao().insertList(locations);

        if(adapter != null){
            adapter.updateLocations();
        }

        if(giveFeedback) {
            Toast.makeText(context, R.string.successfully_loaded_locations, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFinish(){
        super.onFinish();
        if(!successful) {
            Toast.makeText(context, R.string.error_loading_locations, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        super.onFailure(statusCode, headers, responseBody, error);

        // Without a body, only the superclass handling and the later onFinish toast run.
        if (responseBody != null) {
            String response = new String(responseBody, Charset.forName("utf-8"));
            Log.e("LocationFailure", "Response: " +  statusCode + " " + response);
            LogFileWriter.appendLog("LocationFailure", "Response: " +  statusCode + " " + response);
            Toast.makeText(context, R.string.error_loading_locations, Toast.LENGTH_SHORT).show();
        }
    }

    public void setAdapter(LocationAdapter adapter){
        this.adapter = adapter;
    }
}
