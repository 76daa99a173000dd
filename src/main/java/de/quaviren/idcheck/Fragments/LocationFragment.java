/*
 * Shows the list of stored locations in a RecyclerView driven by LocationAdapter, filling it from
 * the local database when that table already has rows and otherwise only showing a toast that
 * locations must be loaded first. requireLocationsFromServer fetches the list over HTTPS and
 * passes the adapter to GetLocationsResponseHandler so the response can reach the list shown here.
 * The activity, settings and adapter fields are assigned in onCreateView, so
 * requireLocationsFromServer depends on the view having been created first.
 */
package de.quaviren.idcheck.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Classes.AppDatabase;
import de.quaviren.idcheck.Classes.MikProgressDialog;
import de.quaviren.idcheck.Classes.Settings;
import de.quaviren.idcheck.R;
import de.quaviren.idcheck.RecyclerViewAdapter.LocationAdapter;
import de.quaviren.idcheck.ResponseHandler.GetLocationsResponseHandler;

public class LocationFragment extends Fragment {
    MenuActivity activity;
    Settings settings;
    RecyclerView recyclerView;
    LocationAdapter adapter;
    MikProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location, container, false);

        // The cast requires the view's context to be a MenuActivity; any other host throws
        // ClassCastException here.
        activity=(MenuActivity)view.getContext();
        settings=Settings.getInstance(activity);
        recyclerView= view.findViewById(R.id.locations_recylcer_view);
        adapter = new LocationAdapter(activity);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The divider takes its orientation from the layout manager, which is vertical for a
        // LinearLayoutManager built with only a context.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity,((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The whole location table is loaded only to count it; when it is empty the list stays
        // empty until requireLocationsFromServer runs.
        if(AppDatabase.getAppDatabase(activity).locationDao().getAll().size()>0){
            adapter.updateLocations();
            Log.e("LocationFragment","Using local locations only");
        }
        else
        {
            Log.e("LocationFragment","Requiring locations from server");
            Toast.makeText(activity,R.string.load_locations_first,Toast.LENGTH_SHORT).show();
        }


        return view;
    }

    public void requireLocationsFromServer() {
        AsyncHttpClient getLocationsClient = new AsyncHttpClient();
        // HTTPS connections made by this client use the socket factory supplied by Settings.
        getLocationsClient.setSSLSocketFactory(Settings.getSSLSocketFactory());
        RequestParams locationParams = new RequestParams();
        locationParams.put("PASSPHRASE", "YOUR_PASSPHRASE");
        GetLocationsResponseHandler handler = new GetLocationsResponseHandler(activity);
        handler.setAdapter(adapter);
        // The endpoint name is appended with no separator, so the configured URL has to end with
        // its own slash.
        getLocationsClient.get(settings.getURL() + "pdaorte.asp", locationParams, handler);
    }

}
