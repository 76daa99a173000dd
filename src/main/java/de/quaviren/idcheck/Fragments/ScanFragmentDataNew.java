/*
 * Shows one scan result as a full-width panel whose background colour reflects the outcome, with
 * the entry's description in place of a company and separate texts for offline checks.
 * successState is derived from deltaUpdate as in ScanFragmentData, and offline (set by
 * ScanFragment.AddOfflineCheck) picks the offline messages. A one-shot timer returns the screen to
 * ScanFragmentInstruction after 15 seconds, and onPause cancels it so that a result taken off
 * screen cannot trigger that swap later.
 */
package de.quaviren.idcheck.Fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Classes.Settings;
import de.quaviren.idcheck.Models.MikDeltaUpdate;
import de.quaviren.idcheck.R;

import java.util.Timer;
import java.util.TimerTask;

public class ScanFragmentDataNew extends Fragment {
    public static final int SUCCESS_STATE_NO_PERMISSION = -1;
    TextView participantName;
    TextView participantInfo;
    RelativeLayout layout;
    TextView scanInfo;
    Settings settings;
    MenuActivity activity;
    public MikDeltaUpdate deltaUpdate;
    public int successState = 0;
    public static final int SUCCESS_STATE_SUCCESS = 1;
    public static final int SUCCESS_STATE_UNKNOWN = 2;
    public String badgeId = "";
    Timer timer;
    /**
     * Read only once during onCreateView, so it has to be set before the fragment is loaded.
     */
    public boolean offline;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_scan_data_new, container, false);
        activity = (MenuActivity) view.getContext();
        settings = Settings.getInstance(activity);
        layout = view.findViewById(R.id.participant_layout);
        participantName = view.findViewById(R.id.participant_name);
        participantInfo = view.findViewById(R.id.participant_info);
        scanInfo = view.findViewById(R.id.scan_info);

        loadInfo(deltaUpdate);
        // A new Timer is created each time the view is created; onPause cancels it.
        timer = new Timer();
        // Return to the scan instructions after the result has been shown for a while
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // Timer callbacks run on a background thread, so the fragment swap is posted to
                // the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The exact class is compared, so the swap happens only while the
                        // activity's current fragment is a plain ScanFragment and its inner
                        // fragment is still a result panel.
                        if (activity.getCurrentFragment().getClass() == ScanFragment.class) {
                            ScanFragment currentScanFragment = (ScanFragment) activity.getCurrentFragment();
                            EditText text = activity.findViewById(R.id.search_text);
                            // Puts back the default hint that searchButtonClicked replaced with
                            // the last scanned code.
                            text.setHint(R.string.name_company_barcode);
                            Fragment innerFragment = currentScanFragment.currentFragment;
                            if (innerFragment.getClass() == ScanFragmentDataNew.class) {
                                currentScanFragment.loadFragment(new ScanFragmentInstruction());
                            }
                        }
                    }
                });
            }
        };
        // Delay in milliseconds: the result stays for 15 seconds, and the task runs once with no
        // repeat.
        timer.schedule(tt, 15000);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(timer!=null){
            timer.cancel();
        }
    }

    private void loadInfo(MikDeltaUpdate deltaEntry) {
        if (scanInfo != null)
            scanInfo.setTextColor(Color.BLACK);
        if (deltaEntry != null) {
            String name = (deltaEntry.title != null ? deltaEntry.title + " " : "")
                    + (deltaEntry.name != null ? deltaEntry.name : "");
            // The second line takes the description, not the company as ScanFragmentData does.
            String info = (deltaEntry.description != null ? deltaEntry.description : "");
            participantName.setText(name);
            participantInfo.setText(info);
            if (deltaEntry.active && deltaEntry.permission) {
                successState = SUCCESS_STATE_SUCCESS;
            } else {
                successState = SUCCESS_STATE_NO_PERMISSION;
            }
        } else {
            successState = SUCCESS_STATE_UNKNOWN;
        }
        // Success online clears the name and centres the description, while success offline
        // replaces the description with the offline-success text. A denial keeps name and
        // description, except that the offline text replaces the description. An unknown code
        // shows the unknown text and the badge id, and the offline text overrides the badge id.
        switch (successState) {
            case SUCCESS_STATE_SUCCESS:
                layout.setBackgroundColor(getResources().getColor(R.color.background_color_valid));
                if(offline){
                    participantInfo.setText(R.string.scan_success_offline);
                }
                else
                {
                    participantInfo.setGravity(Gravity.CENTER_HORIZONTAL);
                    participantName.setText("");
                }
                break;
            case SUCCESS_STATE_NO_PERMISSION:
                layout.setBackgroundColor(getResources().getColor(R.color.background_color_invalid));
                if(offline){
                    participantInfo.setText(R.string.scan_no_permission_offline);
                }
                break;
            case SUCCESS_STATE_UNKNOWN:
                participantName.setText(R.string.scan_unknown);
                participantInfo.setText(badgeId);
                layout.setBackgroundColor(getResources().getColor(R.color.background_color_accent));
                if(offline){
                    participantInfo.setText(R.string.scan_unknown_offline);
                }
                break;
        }
    }
}
