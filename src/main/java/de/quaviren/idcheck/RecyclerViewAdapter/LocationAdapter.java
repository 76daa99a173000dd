/*
 * Shows the locations stored in the database as a RecyclerView list and highlights the one
 * Settings holds as active. On a tap it makes that location active and asks whether to reload
 * event data. The constructor loads rows from MikLocationDao through updateLocations, which
 * GetLocationsResponseHandler also calls after storing fresh locations. onClick needs the
 * RecyclerView saved in onAttachedToRecyclerView to turn the tapped view into a list position. The
 * dialog handlers cast the context to MenuActivity, so the adapter must be built with that
 * activity.
 */
package de.quaviren.idcheck.RecyclerViewAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Classes.AppDatabase;
import de.quaviren.idcheck.Classes.NetworkReciever;
import de.quaviren.idcheck.Classes.Settings;
import de.quaviren.idcheck.Dao.MikLocationDao;
import de.quaviren.idcheck.Models.MikLocation;
import de.quaviren.idcheck.R;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.MyViewHolder> implements View.OnClickListener {

    /**
     * Starts empty, and each updateLocations call replaces the whole list rather than changing it.
     */
    List<MikLocation> locations = new ArrayList<>();
    Context context;
    Settings settings;
    MikLocationDao locationDao;
    RecyclerView recyclerView;
    Toast savedSettingsToast;

    public LocationAdapter(Context ctx){
        context = ctx;
        settings = Settings.getInstance(context);
        locationDao = AppDatabase.getAppDatabase(ctx).locationDao();
        // Reads the table from the DAO on the calling thread, then notifies the list.
        updateLocations();
    }

    @Override
    public LocationAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_location, viewGroup, false);
        // The adapter itself listens for every row, and onClick works out which row was tapped
        // from the view.
        v.setOnClickListener(this);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int pos) {
        holder.locationId.setText(String.valueOf(locations.get(pos).id));
        holder.locationName.setText(locations.get(pos).name);
        // Rows are rebound on every notifyDataSetChanged, so after a tap the accent colour moves
        // to the newly active id and every other row goes back to black.
        if(locations.get(pos).id == settings.getCurrentActiveLocation()){
            holder.locationName.setTextColor(context.getResources().getColor(R.color.colorAccent));
        }else{
            holder.locationName.setTextColor(Color.BLACK);
        }
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    public void updateLocations(){
        locations = locationDao.getAll();
        notifyDataSetChanged();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView locationId;
        TextView locationName;

        public MyViewHolder(View itemView){
            super(itemView);
            locationId = itemView.findViewById(R.id.location_id);
            locationName = itemView.findViewById(R.id.location_name);
        }
    }

    @Override
    public void onClick(View v){
        // getChildLayoutPosition maps the tapped view back to its position. That position indexes
        // locations because rows are bound in list order.
        int itemPosition = recyclerView.getChildLayoutPosition(v);
        settings.setCurrentActiveLocation(locations.get(itemPosition).id);
        settings.setCurrentActiveLocationName(locations.get(itemPosition).name);
        // Clearing continueWithoutCheck and setting the last delta id to 0 drops the state tied to
        // the previous location.
        settings.setContinueWithoutCheck(false);
        settings.setLastDeltaUpdate(0);
        notifyDataSetChanged();
        // Cancelling the previous toast keeps rapid taps from queueing several confirmation
        // toasts.
        if(savedSettingsToast != null) savedSettingsToast.cancel();
        savedSettingsToast = Toast.makeText(context, R.string.location_saved, Toast.LENGTH_SHORT);
        savedSettingsToast.show();

        // Declining keeps the stored participant data and opens the scan screen. Accepting reloads
        // the event when a network is available.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext(), R.style.SicDialogTheme);
        alertDialog.setIcon(R.drawable.event_96);
        alertDialog.setTitle(R.string.changed_location);
        alertDialog.setMessage(R.string.changed_location_description);
        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                ((MenuActivity)context).selectFragment(R.id.nav_scan);
            }
        });
        alertDialog.setPositiveButton(R.string.init_event, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                if(NetworkReciever.isConnected(context)){
                    // The delta table is emptied before initEvent so that no participants from the
                    // old location remain.
                    AppDatabase.getAppDatabase(context).deltaDao().clearTable();
                    ((MenuActivity)context).initEvent();
                    ((MenuActivity)context).selectFragment(R.id.nav_scan);
                }else{
                    // Offline, a second dialog offers two choices: scan against the old data, or
                    // clear the delta table and set continueWithoutCheck.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.SicDialogTheme);
                    alertDialog.setIcon(R.drawable.event_96);
                    alertDialog.setTitle(R.string.permission_check);
                    alertDialog.setMessage(R.string.event_no_init_possible);
                    alertDialog.setNegativeButton(R.string.event_check_with_old_data, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            ((MenuActivity)context).selectFragment(R.id.nav_scan);
                        }
                    });
                    alertDialog.setPositiveButton(R.string.event_check_without_check, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            AppDatabase.getAppDatabase(context).deltaDao().clearTable();
                            settings.setContinueWithoutCheck(true);
                            Toast.makeText(context, R.string.event_continue_without_check, Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.create().show();
                }
            }
        });
        alertDialog.create().show();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView){
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for onClick, which needs the RecyclerView to resolve the tapped position.
        this.recyclerView = recyclerView;
    }
}
