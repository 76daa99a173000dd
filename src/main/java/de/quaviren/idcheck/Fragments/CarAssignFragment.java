/*
 * A fragment for picking a vehicle and assigning up to two drivers to it by scanning ids into one
 * text field. retrieveCarData posts a getDevices request, turns the returned list into MikVehicle
 * objects and passes them to updateVehicleList, which fills the spinner. Picking a spinner row
 * copies that vehicle's device id and driver ids into fields. driverScanned reads each scan: text
 * that matches a vehicle selects it, and any other text is treated as a driver id and sent through
 * assignDriver. Replies to an assignment reload the list, and a status line shows each outcome.
 */
package de.quaviren.idcheck.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Classes.MikProgressDialog;
import de.quaviren.idcheck.Classes.NetworkReciever;
import de.quaviren.idcheck.Classes.Settings;
import de.quaviren.idcheck.Models.MikVehicle;
import de.quaviren.idcheck.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarAssignFragment extends Fragment {
    /**
     * Set in onCreateView by casting the view's context, so the host must be a MenuActivity. It
     * supplies resources, system services and the UI thread that the response handlers post to.
     */
    MenuActivity activity;
    Settings settings;

    //Vehicle Selection
    Spinner vehicleSpinner;
    /**
     * Background colour and text are set together through setStatus, and driverScanned clears both
     * before each scan.
     */
    TextView vehicleAssignStatus;
    EditText driverIdText;
    //MikVehicles
    MikVehicle[] loadedVehicles;
    //Current Vehicle Assignment
    String vehicleId;
    /**
     * These mirror the selected vehicle and are written only by the spinner listener. An empty
     * string means the slot is free. assignedVehicleId stays empty while the vehicle has no
     * driver, and the release handlers check it before sending anything.
     */
    String assignedVehicleId, assignedDriverId, assignedDriver2Id;
    //Scanned Driver
    String driverId;
    /**
     * This id and vehicleSelectionPosition together let updateVehicleList reselect the same
     * vehicle after a reload.
     */
    String selectionVehicleId;
    //Current Assignment
    TextView driverHeadline, driverName, driverPhone, driverBadgeId, driver2Name, driver2Phone, driver2BadgeId;
    ImageButton driverRemoveButton, driver2RemoveButton;

    /**
     * One field is shared by every request. Each call to retrieveCarData or assignDriver replaces
     * it, and the handlers hide whichever dialog the field holds when they run.
     */
    MikProgressDialog dialog;
    int vehicleSelectionPosition;
    //Refresh button
    FloatingActionButton refreshButton;
    /**
     * Turns the refresh button half a turn around its centre each time it is tapped.
     */
    RotateAnimation rotateAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_car_assign, container, false);
        // The inflated view's context is the hosting activity. A host of any other type makes this
        // cast throw.
        activity = (MenuActivity) rootView.getContext();
        this.settings = Settings.getInstance(activity);
        vehicleSpinner = rootView.findViewById(R.id.vehicle_spinner);
        driverIdText = rootView.findViewById(R.id.driver_id_input);
        vehicleAssignStatus = rootView.findViewById(R.id.vehicle_assign_status);
        //First Driver
        driverHeadline = rootView.findViewById(R.id.driver_1_headline);
        driverName = rootView.findViewById(R.id.driver1_name);
        driverPhone = rootView.findViewById(R.id.driver1_phone);
        driverBadgeId = rootView.findViewById(R.id.driver1_id);
        driverRemoveButton = rootView.findViewById(R.id.driver_remove);
        //Second Driver
        driver2Name = rootView.findViewById(R.id.driver2_name);
        driver2Phone = rootView.findViewById(R.id.driver2_phone);
        driver2BadgeId = rootView.findViewById(R.id.driver2_id);
        driver2RemoveButton = rootView.findViewById(R.id.driver2_remove);
        //Refresh button
        refreshButton = rootView.findViewById(R.id.refresh_button);

        // The field keeps focus so scanner input lands in it. From API 21 it no longer opens the
        // soft keyboard on focus, and older versions lack that setter.
        driverIdText.requestFocus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            driverIdText.setShowSoftInputOnFocus(false);
        }

        // Enter and the scanner's hardware keys finish a scan
        driverIdText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                driverIdText.requestFocus();
                if (!driverIdText.getText().toString().isEmpty()) {
                    // The listener fires on both key down and key up. driverScanned clears the
                    // field, so the second event finds it empty and the scan is not handled twice.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        driverScanned();
                        driverIdText.requestFocusFromTouch();
                        return false;
                    } else {
                        Log.e("Keycode", "KEyoode:" + event.getKeyCode());

                        // These key codes finish a scan the same way Enter does. Returning false
                        // leaves the event to the field.
                        if (event.getKeyCode() == 280 || event.getKeyCode() == 281) {
                            driverScanned();
                            return false;
                        } else if (event.getKeyCode() == 286 || event.getKeyCode() == 285) {
                            driverScanned();
                            return false;
                        }
                    }

                }

                // Returning false for every other key lets ordinary characters reach the EditText,
                // so the scanned text builds up in the field.
                return false;
            }
        });

        // Rotates 0 to 180 degrees around the view's centre in 300 ms.
        rotateAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        rotateAnimation.setRepeatMode(Animation.RESTART);

        // Both remove buttons share this listener, and it tells them apart by view id. By default
        // the dialog offers a single release of the whole vehicle.
        View.OnClickListener removeDriverClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.SicDialogTheme);
                alertDialog.setTitle("Fahrzeug freigeben");

                alertDialog.setMessage("Möchten Sie dieses Fahrzeug freigeben?");
                alertDialog.setNeutralButton(R.string.cancel, null);

                alertDialog.setNegativeButton("Freigeben", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeAssignment(assignedVehicleId);
                    }
                });

                String positiveText;
                if (v.getId() == R.id.driver2_remove) {
                    positiveText = "Fahrer 2";
                } else {
                    positiveText = "Fahrer 1";
                }
                // This relies on the spinner listener having already set assignedDriver2Id; the
                // remove buttons only become visible after a selection. When a second driver
                // exists, the release button becomes "Alle" and a positive button is added that
                // removes only the driver whose button was tapped.
                if (!assignedDriver2Id.equals("")) {
                    alertDialog.setMessage("Möchten Sie beide Fahrer freigeben?");
                    alertDialog.setNegativeButton("Alle", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeAssignment(assignedVehicleId);
                        }
                    });
                    alertDialog.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // To remove driver 1, the other driver is moved into slot 1. For
                            // example, with drivers A and B, tapping driver 1's button sends
                            // assignDriver(vehicle, B, ""). If there is no other driver, the whole
                            // vehicle is released.
                            if (v.getId() == R.id.driver_remove) {
                                if (assignedVehicleId != null && !assignedVehicleId.equals("")) {
                                    if (!assignedDriver2Id.equals(""))
                                        assignDriver(assignedVehicleId, assignedDriver2Id, "");
                                    else
                                        removeAssignment(assignedVehicleId);
                                }
                            } else if (v.getId() == R.id.driver2_remove) {
                                // The same as for driver 1, with the slots swapped: driver 1 is
                                // sent as the only driver.
                                if (assignedVehicleId != null && !assignedVehicleId.equals("")) {
                                    if (!assignedDriverId.equals(""))
                                        assignDriver(assignedVehicleId, assignedDriverId, "");
                                    else
                                        removeAssignment(assignedVehicleId);
                                }
                            }
                        }
                    });
                }
                // Builder changes made above override the defaults, so the dialog shows the
                // two-driver variant whenever a second driver is set.
                alertDialog.create().show();

            }
        };

        driverRemoveButton.setOnClickListener(removeDriverClickListener);
        driver2RemoveButton.setOnClickListener(removeDriverClickListener);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads the vehicle list. If there is no connection, retrieveCarData only shows
                // a toast, but the button still spins.
                retrieveCarData();
                refreshButton.startAnimation(rotateAnimation);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded each time the fragment comes to the foreground, so the assignments
        // shown reflect the server.
        activity.updateSyncText();
        retrieveCarData();

    }

    public void driverScanned() {
        // The scanned text is copied into the hint, so it stays visible after the field is cleared
        // below.
        driverIdText.setHint(driverIdText.getText().toString());
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        // Uses the window token of whatever view the activity currently has focused.
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        driverIdText.requestFocus();
        // Clears the previous result before the new scan is judged.
        vehicleAssignStatus.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        vehicleAssignStatus.setText("");

        if (!driverIdText.getText().toString().isEmpty()) {
            String idString = driverIdText.getText().toString();
            //Check if it matches a vehicleId, licensePlate or equipment type
            if (loadedVehicles != null) {
                // Vehicle matches win. Text equal to a device id, licence plate or equipment type
                // selects that spinner row and returns. For example, scanning a plate at index 2
                // selects row 2, and no assignment is made.
                for (int i = 0; i < loadedVehicles.length; i++) {
                    MikVehicle vehicle = loadedVehicles[i];
                    if (idString.equals(vehicle.getDeviceId()) || idString.equals(vehicle.getLicensePlate()) || idString.equals(vehicle.getEquipmentType())) {
                        vehicleSpinner.setSelection(i);
                        positiveStatus(vehicle.getLicensePlate() + " ausgewählt.");
                        driverIdText.setText("");
                        driverIdText.requestFocus();
                        return;
                    }
                }
            }
            driverIdText.requestFocus();
            // The scan did not match a vehicle, so it is taken as a driver id and the field is
            // cleared for the next scan.
            driverId = idString;
            driverIdText.setText("");

            // vehicleId is set only when a spinner row is selected, so a driver scanned before any
            // selection is refused.
            if (vehicleId == null || vehicleId.equals("")) {
                negativeStatus("Bitte wähle zuerst ein Fahrzeug aus");
            } else {
                // There are three slot cases. If both slots are full, the scan is refused. If only
                // slot 1 is full, the scan becomes driver 2: with "D1" assigned, scanning "D2"
                // sends assignDriver(vehicleId, "D1", "D2"). If both are free, the scan becomes
                // driver 1. A vehicle with only driver 2 set matches none of these cases.
                if (driverId == null || driverId.equals("")) {
                    negativeStatus("Bitte scanne zuerst einen Fahrer");
                } else {
                    //If the first driver is already assigned, the scanned one becomes driver 2
                    if (!assignedDriverId.equals("") && !assignedDriver2Id.equals(""))
                        negativeStatus("Bitte zuerst einen Fahrer löschen");
                    else if (!assignedDriverId.equals("") && assignedDriver2Id.equals(""))
                        assignDriver(vehicleId, assignedDriverId, driverId);
                    else if (assignedDriverId.equals("") && assignedDriver2Id.equals(""))
                        assignDriver(vehicleId, driverId, "");
                }
            }
        }
        driverIdText.requestFocus();
    }

    /**
     * Each status helper picks a colour resource and passes it to setStatus. Only the two-argument
     * negativeStatus overload lets the caller choose the flag.
     */
    public void positiveStatus(String statusText) {
        setStatus(statusText, activity.getResources().getColor(R.color.background_color_valid), true);
    }

    public void negativeStatus(String statusText) {
        setStatus(statusText, activity.getResources().getColor(R.color.background_color_invalid), true);
    }

    public void negativeStatus(String statusText, boolean disappear) {
        setStatus(statusText, activity.getResources().getColor(R.color.background_color_invalid), disappear);
    }

    /**
     * Sets the background first and then the text on the same status view.
     */
    public void setStatus(String statusText, int color, boolean disappear) {
        vehicleAssignStatus.setBackgroundColor(color);

        vehicleAssignStatus.setText(statusText);
    }

    public void updateVehicleList(final MikVehicle[] vehicles) {
        // Looks up the spinner again in the activity's view hierarchy, which finds the first view
        // in the activity with this id.
        vehicleSpinner = activity.findViewById(R.id.vehicle_spinner);
        // ArrayAdapter shows each row through the MikVehicle's toString.
        ArrayAdapter<MikVehicle> adapter = new ArrayAdapter<MikVehicle>(activity, android.R.layout.simple_spinner_dropdown_item, vehicles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleSpinner.setAdapter(adapter);
        // The listener captures this array, so the position it receives indexes the list the
        // adapter was built from.
        vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MikVehicle vehicle = vehicles[position];
                vehicleId = vehicle.getDeviceId();
                assignedDriverId = vehicle.getLastDriverId();
                assignedDriver2Id = vehicle.getLastDriver2Id();
                // The restore check below compares this id by position.
                selectionVehicleId = vehicle.getDeviceId();
                vehicleSelectionPosition = position;
                driverPhone.setVisibility(View.GONE);

                // Slot 2 is checked first, so a filled second driver always shows the full state
                // with both remove buttons and the invalid headline colour. Only the first driver
                // filled gives one remove button, and no drivers gives a free vehicle.
                if (!assignedDriver2Id.equals("")) {
                    assignedVehicleId = vehicle.getDeviceId();
                    driverName.setText(vehicle.getDriverName());
                    driver2Name.setText(vehicle.getDriver2Name());
                    driverBadgeId.setText(assignedDriverId);
                    driver2BadgeId.setText(assignedDriver2Id);
                    driverRemoveButton.setVisibility(View.VISIBLE);
                    driver2RemoveButton.setVisibility(View.VISIBLE);
                    driverHeadline.setTextColor(getResources().getColor(R.color.background_color_invalid));
                    driverIdText.requestFocus();
                } else if (!assignedDriverId.equals("")) {
                    assignedVehicleId = vehicle.getDeviceId();
                    driverName.setText(vehicle.getDriverName());
                    driver2Name.setText("Frei");
                    driverBadgeId.setText(assignedDriverId);
                    driver2BadgeId.setText("");
                    driverRemoveButton.setVisibility(View.VISIBLE);
                    driver2RemoveButton.setVisibility(View.INVISIBLE);
                    driverHeadline.setTextColor(getResources().getColor(R.color.background_color_valid));
                    driverIdText.requestFocus();
                } else {
                    // An empty id marks the vehicle as unassigned for the release dialog.
                    assignedVehicleId = "";
                    driverName.setText("Frei");
                    driver2Name.setText("Frei");
                    driverBadgeId.setText("");
                    driver2BadgeId.setText("");
                    driverRemoveButton.setVisibility(View.INVISIBLE);
                    driver2RemoveButton.setVisibility(View.INVISIBLE);
                    driverHeadline.setTextColor(getResources().getColor(R.color.background_color_valid));
                    driverIdText.requestFocus();
                }
                // Shows the plate and description on two lines.
                driverHeadline.setText(String.format("%s\n%s", vehicle.getLicensePlate(), vehicle.getDescription()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                driverIdText.requestFocus();
            }
        });

        // After a reload, the old position is reselected only if the vehicle now at that index has
        // the same device id. For example, if device X was at position 3 and is still at 3, it is
        // selected again; if the order changed, the spinner keeps the adapter's default.
        if (selectionVehicleId != null && !selectionVehicleId.equals(""))
            if (vehicles.length > vehicleSelectionPosition && vehicleSelectionPosition >= 0) {
                MikVehicle vehicle = vehicles[vehicleSelectionPosition];
                if (vehicle != null) if (selectionVehicleId.equals(vehicle.getDeviceId()))
                    vehicleSpinner.setSelection(vehicleSelectionPosition);

            }
    }

    public void retrieveCarData() {
        // With no network a toast is shown, no request is made, and the current list stays.
        if (!CheckConnection()) {
            Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        dialog = new MikProgressDialog(activity, "Fahrzeuge laden", "Bitte warten");
        dialog.showDialog();
        AsyncHttpClient client = NetworkReciever.getClient();

        RequestParams params = new RequestParams();
        // The request is sent as form parameters. The fields parameter names the columns that the
        // parser below reads.
        params.put("account", settings.getAccountPrefix());
        params.put("user", "api_user");
        params.put("password", "YOUR_API_PASSWORD");
        params.put("api", "device.json");
        params.put("command", "getDevices");
        params.put("deviceFlag", "0");
        params.put("fields", "deviceID, description, licensePlate, lastDriverID,deviceType,driverName, equipmentType, driver2Name, lastDriver2ID");

        // Cancels every request on this client before the new one, including a pending assignment.
        // Only the latest request's handler gets to run.
        client.cancelAllRequests(true);

        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                super.onPreProcessResponse(instance, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("Error:", responseString);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Hide Progress Dialog
                        dialog.hideDialog();
                    }
                });
            }

            // Called instead of the String overload when no response body arrived.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Sends the JSON failure variant into the String variant, so the dialog cleanup
                // lives in one place. String.valueOf turns a null body into "null" before it is
                // logged.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

            @Override
            public void onSuccess(int statusCode, final Header[] headers, final JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                // The dialog is hidden here and again on the UI thread after parsing.
                dialog.hideDialog();
                try {
                    // retCode 0 is success and -2 is a login failure. The login message is shown
                    // with the disappear flag set to false. Any other code only hides the dialog.
                    if (json.getInt("retCode") == 0) {
                        JSONArray listArray = json.getJSONArray("list");

                        // An empty list still goes on to build a zero-length array, so the spinner
                        // is emptied as well as the toast shown.
                        if (listArray.length() == 0) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "Keine aktiven Fahrzeuge gefunden.", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        final MikVehicle[] mikVehicles = new MikVehicle[listArray.length()];

                        // Every field is read with getString, which throws if a key is missing.
                        // One incomplete entry drops the whole list and shows a parsing error.
                        for (int i = 0; i < listArray.length(); i++) {
                            MikVehicle vehicle = new MikVehicle();
                            vehicle.setDeviceId(listArray.getJSONObject(i).getString("deviceID"));
                            vehicle.setLicensePlate(listArray.getJSONObject(i).getString("licensePlate"));
                            vehicle.setLastDriverId(listArray.getJSONObject(i).getString("lastDriverID"));
                            vehicle.setLastDriver2Id(listArray.getJSONObject(i).getString("lastDriver2ID"));
                            vehicle.setDeviceType(listArray.getJSONObject(i).getString("deviceType"));
                            vehicle.setDescription(listArray.getJSONObject(i).getString("description"));
                            vehicle.setDriverName(listArray.getJSONObject(i).getString("driverName"));
                            vehicle.setDriver2Name(listArray.getJSONObject(i).getString("driver2Name"));
                            vehicle.setEquipmentType(listArray.getJSONObject(i).getString("equipmentType"));
                            mikVehicles[i] = vehicle;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //Hide Progress Dialog
                                dialog.hideDialog();
                                // loadedVehicles is replaced before the spinner, so scans are
                                // matched against the same list the spinner shows.
                                loadedVehicles = mikVehicles;
                                updateVehicleList(mikVehicles);
                            }
                        });
                    } else if (json.getInt("retCode") == -2) {
                        negativeStatus("Anmeldung nicht erfolgreich. Bitte überprüfen Sie die Account-ID", false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    negativeStatus("Fehler beim JSON Parsing");
                }
            }

        };
        // The response body is decoded as ISO-8859-1.
        handler.setCharset("ISO-8859-1");

        //Execute request
        client.post(settings.getCarApiURL(), params, handler);

    }

    /**
     * The parameters shadow the fields of the same names, so the handlers below read the values
     * passed in, not the scanned ones. Empty driver ids send a release.
     */
    public void assignDriver(final String vehicleId, final String driverId, final String driver2Id) {
        // Unlike retrieveCarData, this returns without any message when there is no network.
        if (!CheckConnection()) return;
        //Show Progress Dialog
        dialog = new MikProgressDialog(activity, "Fahrer übermitteln", "Bitte warten");
        dialog.showDialog();

        AsyncHttpClient client = NetworkReciever.getClient();

        RequestParams params = new RequestParams();
        params.put("account", settings.getAccountPrefix());
        params.put("user", "api_user");
        params.put("password", "YOUR_API_PASSWORD");
        params.put("api", "deviceAssignment.json");
        params.put("command", "setAssignment");
        params.put("deviceId", vehicleId);
        params.put("driverId", driverId);
        params.put("driver2Id", driver2Id);

        // Cancels any running list load, which the success path then restarts.
        client.cancelAllRequests(true);

        //Execute request
        client.post(settings.getCarApiURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hideDialog();
                        driverIdText.requestFocus();
                    }
                });
                Log.e("Error", responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

            @Override
            public void onSuccess(int statusCode, final Header[] headers, final JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The dialog is closed and focus goes back to the scan field for every parsed
                // response, before the code is checked.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hideDialog();
                        driverIdText.requestFocus();
                    }
                });
                try {
                    // Codes 0, -11 and -10 each reload the list so the shown drivers match the
                    // server. Any other code shows a generic error, logs the response and keeps
                    // the current list.
                    switch (response.getInt("retCode")) {
                        case 0:
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // This driverId is the parameter. A release sends "" and shows
                                    // the release text. Removing one of two drivers sends the
                                    // remaining driver, so it shows the assignment text.
                                    if (driverId != null && !driverId.equals(""))
                                        positiveStatus("Zuordnung erfolgreich");
                                    else positiveStatus("Fahrzeug erfolgreich freigegeben");
                                    retrieveCarData();
                                }
                            });

                            break;
                        case -11:
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    negativeStatus("Fahrer nicht gefunden");
                                    retrieveCarData();
                                }
                            });
                            break;
                        case -10:
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    negativeStatus("Fahrzeug nicht gefunden");
                                    retrieveCarData();
                                }
                            });
                            break;
                        default:
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    negativeStatus("Fehler bei der Zuordnung");
                                    Log.e("CarAssignment", response.toString());
                                }
                            });

                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            negativeStatus("Fehler beim JSON Parsing");
                        }
                    });
                }

            }

        });
    }

    /**
     * Empty ids for both slots release the vehicle entirely.
     */
    public void removeAssignment(String vehicleId) {
        assignDriver(vehicleId, "", "");
    }

    /**
     * Returns false when there is no active network. A network that is still connecting counts as
     * connected.
     */
    public boolean CheckConnection() {

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        if (activeNetwork != null) {
            isConnected = activeNetwork.isConnectedOrConnecting();
        }
        return isConnected;
    }
}
