/*
 * Binds the settings screen to the shared Settings store. onCreateView loads stored values into
 * the fields and switches, then attaches listeners so that any switch change, or an Enter key in
 * either text field, writes all values back through saveSettings. The barcode and NFC switches are
 * kept mutually exclusive. Buttons reload the event or locations through the host activity when a
 * network is connected, wipe the whole local database after a confirmation dialog, or clear only
 * the stored offline checks. Each time the view is created, the stored offline checks are written
 * to logcat and the log file.
 */
package de.quaviren.idcheck.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Classes.AppDatabase;
import de.quaviren.idcheck.Classes.LogFileWriter;
import de.quaviren.idcheck.Classes.Settings;
import de.quaviren.idcheck.Models.MikOfflineCheck;
import de.quaviren.idcheck.R;

import java.util.List;

public class SettingsFragment extends Fragment {


    MenuActivity activity;
    Settings settings;
    Switch barcodeSwitch;
    Switch nfcSwitch;
    Switch foodCheckSwitch;
    Switch showCarAssignSwitch;
    TextInputEditText carAssignAccountName;
    TextInputEditText dotId;
    Button initEvent;
    Button delete;
    Button reInitLocations;
    Button deleteOfflineChecks;
    Toast savedSettingsToast;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The host must be MenuActivity; the cast throws otherwise.
        activity = (MenuActivity) view.getContext();
        settings = Settings.getInstance(activity);
        dotId = view.findViewById(R.id.dot_id);
        barcodeSwitch = view.findViewById(R.id.barcode_switch);
        nfcSwitch = view.findViewById(R.id.nfc_switch);
        foodCheckSwitch = view.findViewById(R.id.food_check);
        showCarAssignSwitch = view.findViewById(R.id.car_assignment_switch);
        carAssignAccountName = view.findViewById(R.id.car_assignment_account);
        initEvent = view.findViewById(R.id.reinit_event);
        delete = view.findViewById(R.id.delete);
        deleteOfflineChecks = view.findViewById(R.id.deleteOfflineChecks);
        reInitLocations = view.findViewById(R.id.reinit_locations);

        view.findViewById(R.id.scanner_headline).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long click unconsumed, so it is handled as if no
                // listener were set.
                return false;
            }
        });

        // With no stored locations, the button is relabelled as an initial load; its click still
        // calls loadLocations(true) either way.
        if(AppDatabase.getAppDatabase(activity).locationDao().getAll().size() < 1) {
            reInitLocations.setText(R.string.init_locations);
        }

        // The field is not focusable by default but becomes focusable on touch, so it only takes
        // focus when the user taps it.
        dotId.setFocusable(false);
        dotId.setFocusableInTouchMode(true);
        dotId.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // This fires for both key down and key up, so one press saves twice. Returning false
                // leaves the key to the field.
                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    SettingsFragment.this.saveSettings();
                }
                return false;
            }
        });

        carAssignAccountName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    SettingsFragment.this.saveSettings();
                }
                return false;
            }
        });

        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The other scan-mode switch is unchecked with its listener detached, so its
                // setChecked does not call back into this listener and save again. This runs
                // whatever the new state b is, so turning barcode off also clears NFC, leaving
                // both off. The food check and car assignment switches skip both branches and only
                // save.
                if(compoundButton.getId() == R.id.barcode_switch) {
                    nfcSwitch.setOnCheckedChangeListener(null);
                    nfcSwitch.setChecked(false);
                    nfcSwitch.setOnCheckedChangeListener(this);
                } else if(compoundButton.getId() == R.id.nfc_switch) {
                    barcodeSwitch.setOnCheckedChangeListener(null);
                    barcodeSwitch.setChecked(false);
                    barcodeSwitch.setOnCheckedChangeListener(this);
                }
                saveSettings();
            }
        };

        initEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both server actions are guarded by isConnected; when offline, only a toast
                // appears and nothing is requested.
                if(isConnected()){
                    activity.initEvent();
                } else {
                    Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });

        reInitLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isConnected()){
                    activity.loadLocations(true);
                } else {
                    Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.SicDialogTheme);
                alertDialog.setTitle("Lokale Daten löschen");
                alertDialog.setMessage("Sind Sie sicher, dass Sie alle lokalen Daten (inkl. noch nicht übermittelter Offline-Checks) für immer löschen wollen?");
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.setPositiveButton("Lokale Daten löschen!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Besides clearing every table, the stored active location, last delta
                        // update and last offline check values are set to -1, and the last sync
                        // text is emptied.
                        AppDatabase db = AppDatabase.getAppDatabase(SettingsFragment.this.activity);
                        db.clearAllTables();
                        Log.e("Settings","clear all tables");
                        settings.setCurrentActiveLocation(-1);
                        settings.setLastDeltaUpdate(-1);
                        settings.setSettingsLastOfflineCheck(-1);
                        settings.setLastSync("");
                        Toast.makeText(activity, "Lokaler Speicher gelöscht", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.create().show();
            }
        });

        deleteOfflineChecks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the delete button, this clears only the offline check table and asks for
                // no confirmation.
                AppDatabase db = AppDatabase.getAppDatabase(activity);
                db.offlineCheckDao().clearTable();
            }
        });

        // Stored values are loaded before the checked-change listeners are attached, so the
        // setChecked calls in loadSettings do not trigger saveSettings.
        loadSettings();

        barcodeSwitch.setOnCheckedChangeListener(checkedChangeListener);
        nfcSwitch.setOnCheckedChangeListener(checkedChangeListener);
        foodCheckSwitch.setOnCheckedChangeListener(checkedChangeListener);
        showCarAssignSwitch.setOnCheckedChangeListener(checkedChangeListener);

        // Each stored offline check is written to logcat and appended to the log file every time
        // this view is created.
        List<MikOfflineCheck> offlineChecks = AppDatabase.getAppDatabase(activity).offlineCheckDao().getAll();
        for(MikOfflineCheck check : offlineChecks) {
            Log.e("OFFLINE_CHECKS:","\n"+check.toString());
            LogFileWriter.appendLog("OFFLINE_CHECKS: ,\n"+check.toString());
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.updateSyncText();
    }


    /**
     * No active network gives false; otherwise the result is whether that network reports itself
     * connected.
     */
    public boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.isConnected();
        }
        return false;
    }


    public void loadSettings() {
        // A negative stored id, such as the -1 that saveSettings writes for an empty field, is
        // shown as an empty field.
        dotId.setText(settings.getDotId()>=0?String.valueOf(settings.getDotId()):"");
        barcodeSwitch.setChecked(settings.getScanModeBarcode());
        nfcSwitch.setChecked(settings.getScanModeNFC());
        foodCheckSwitch.setChecked(settings.getSettingsFoodCheck());
        carAssignAccountName.setText(settings.getAccountPrefix());
        showCarAssignSwitch.setChecked(settings.getCarAssignmentEnabled());
    }

    public void saveSettings() {
        int toastTextId = R.string.settings_saved;
        // The emptiness check uses the untrimmed text while parsing trims it. " 42 " saves 42, but
        // a field of only spaces passes this check, then parses "" and fails, so the stored id is
        // kept and the error toast is shown.
        if(dotId.getText().toString().isEmpty()) {
            settings.setDotId(-1);
        } else {
            try{
                int newDotId = Integer.valueOf(dotId.getText().toString().trim());
                settings.setDotId(newDotId);
            } catch (NumberFormatException e) {
                Log.e("SettingsFragment", "NumberFormatException");
                // A parse error only changes the toast text; the remaining settings below are
                // still saved.
                toastTextId = R.string.dot_id_error;
            }
        }
        // Barcode takes precedence for scanModeId: with both switches off, the id still becomes 1.
        settings.setScanModeBarcode(barcodeSwitch.isChecked());
        settings.setScanModeRfid(nfcSwitch.isChecked());
        settings.setSettingsFoodCheck(foodCheckSwitch.isChecked());
        // 2 = barcode scan mode, 1 = RFID scan mode
        settings.setScanModeId((barcodeSwitch.isChecked())?2:1);
        settings.setCarAssignmentEnabled(showCarAssignSwitch.isChecked());
        settings.setAccountPrefix(carAssignAccountName.getText().toString());
        // A previous toast that is still showing is cancelled, so rapid saves, such as one per
        // switch change, show only the latest message.
        if(savedSettingsToast != null) {
            savedSettingsToast.cancel();
        }
        // The car assignment entry in the activity's navigation drawer is shown or hidden right
        // away to match the saved flag.
        NavigationView navigationView = this.activity.findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(R.id.nav_car_assign).setVisible(settings.getCarAssignmentEnabled());
        savedSettingsToast = Toast.makeText(this.activity, toastTextId, Toast.LENGTH_SHORT);
        savedSettingsToast.show();
    }

}
