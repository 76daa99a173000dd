/*
 * Shows one scan result as an icon plus coloured status text, with the participant's name and
 * company taken from a MikDeltaUpdate. The caller sets deltaUpdate and badgeId before the view is
 * created, and onCreateView passes them to loadInfo once. loadInfo derives successState: a null
 * entry gives UNKNOWN (2), an entry that is both active and permitted gives SUCCESS (1), and any
 * other entry gives NO_PERMISSION (-1). The initial 0 only holds until the view is built.
 */
package de.quaviren.idcheck.Fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Classes.Settings;
import de.quaviren.idcheck.Models.MikDeltaUpdate;
import de.quaviren.idcheck.R;

public class ScanFragmentData extends Fragment
{

    TextView participantName;
    TextView participantInfo;
    ImageView scanImage;
    TextView scanInfo;
    Settings settings;
    MenuActivity activity;
    public MikDeltaUpdate deltaUpdate;

    /**
     * Read the state only after onCreateView has run; before that it is 0, which matches none of
     * the constants.
     */
    public int successState = 0;

    public static final int SUCCESS_STATE_SUCCESS = 1;
    public static final int SUCCESS_STATE_NO_PERMISSION = -1;
    public static final int SUCCESS_STATE_UNKNOWN = 2;
    /**
     * Shown as the info line only in the unknown state; it stays empty unless the caller sets it.
     */
    public String badgeId = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_data, container, false);
        activity =(MenuActivity)view.getContext();
        settings=Settings.getInstance(activity);
        participantName = view.findViewById(R.id.participant_name);
        participantInfo = view.findViewById(R.id.participant_info);
        scanInfo = view.findViewById(R.id.scan_info);
        scanImage = view.findViewById(R.id.scan_image);
        loadInfo(deltaUpdate);
        return view;
    }

    private void loadInfo(MikDeltaUpdate deltaEntry)
    {
        // The colour is reset first because only the success and no-permission cases set a colour
        // of their own.
        scanInfo.setTextColor(Color.BLACK);
        if(deltaEntry!=null)
        {
            // Null parts are skipped, but a title is always followed by a space: title "Prof" with
            // a null name yields "Prof ", and both null yield "".
            String name = (deltaEntry.title!=null? deltaEntry.title + " " : "")
                    + (deltaEntry.name!=null? deltaEntry.name : "");
            String info = (deltaEntry.company!=null? deltaEntry.company : "");
            participantName.setText(name);
            participantInfo.setText(info);
            if(deltaEntry.active && deltaEntry.permission){
                successState=SUCCESS_STATE_SUCCESS;
            }
            else
            {
                successState=SUCCESS_STATE_NO_PERMISSION;
            }
        }
        else
        {
            successState=SUCCESS_STATE_UNKNOWN;
        }
        switch (successState) {
            case SUCCESS_STATE_SUCCESS:
                scanImage.setImageResource(R.drawable.ic_success);
                scanInfo.setText(R.string.scan_success);
                scanInfo.setTextColor(getResources().getColor(R.color.colorValid));
                break;
            case SUCCESS_STATE_NO_PERMISSION:
                scanImage.setImageResource(R.drawable.ic_failure);
                scanInfo.setText(R.string.scan_no_permission);
                scanInfo.setTextColor(getResources().getColor(R.color.colorInvalid));
                break;
            case SUCCESS_STATE_UNKNOWN:
                // For an unknown code, name and company are replaced with the unknown text and the
                // raw badge id, and the status text is blanked.
                participantName.setText(R.string.scan_unknown);
                participantInfo.setText(badgeId);
                scanImage.setImageResource(R.drawable.ic_unknown);
                scanInfo.setText("");
                break;
        }
    }


}
