/*
 * Shows the scan instruction screen inside the menu activity. Each time the fragment resumes, it
 * picks the instruction text and image from the scan mode stored in Settings. If NFC mode is
 * chosen but the device has no NFC adapter, or NFC is switched off, it replaces the text with a
 * notice and hides the image. The views are looked up through the hosting activity, so the layout
 * must already be attached when loadView runs. setSyncText writes to the last-sync label bound in
 * onCreateView, so it only works once the view has been created.
 */
package de.quaviren.idcheck.Fragments;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Classes.Settings;
import de.quaviren.idcheck.R;

public class ScanFragmentInstruction extends Fragment {

    MenuActivity activity = null;
    Settings settings;
    TextView explanationText;
    ImageView explanationImage;
    TextView lastSyncText;
    public int supportsNFC = -1;

    public ScanFragmentInstruction() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_instruction, container, false);
        // The inflated view's context is cast to MenuActivity, so the fragment can only be hosted
        // by that activity; any other host throws ClassCastException here.
        activity =(MenuActivity)view.getContext();
        settings = Settings.getInstance(activity);
        lastSyncText = view.findViewById(R.id.last_sync_text);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadView();

        NfcManager manager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        // This runs after loadView, so the NFC notice overwrites the NFC instruction that loadView
        // just set; getDefaultAdapter returns null on devices without NFC.
        if(settings.getScanModeNFC() && (adapter == null || !adapter.isEnabled())){
            explanationText = activity.findViewById(R.id.explanation_text);
            explanationImage = activity.findViewById(R.id.explanation_image);
            Log.e("ScanFragment:", getString(R.string.no_nfc_supported));
            explanationText.setText(R.string.no_nfc_supported);
            explanationImage.setVisibility(View.INVISIBLE);
        }

        activity.updateSyncText();
    }

    public void loadView() {
        explanationText = activity.findViewById(R.id.explanation_text);
        explanationImage = activity.findViewById(R.id.explanation_image);
        // Visibility is reset first because the no-mode branch below and the missing-NFC path in
        // onResume both hide the image, which would otherwise stay hidden after the mode changes.
        if(explanationImage != null) {
            explanationImage.setVisibility(View.VISIBLE);
        }
        // NFC mode is checked before barcode mode, so if both flags are set, the NFC instruction
        // is shown.
        if (settings.getScanModeNFC()) {
            if(explanationText != null) {
                explanationText.setText(R.string.explanation_text);
            }
            if(explanationImage != null) {
                explanationImage.setImageResource(R.drawable.nfc_inst);
            }
        } else if (settings.getScanModeBarcode()) {
            if(explanationText != null) {
                explanationText.setText(R.string.explanation_barcode);
            }
            if(explanationImage != null) {
                explanationImage.setImageResource(R.drawable.barcode_inst);
            }
        } else {
            if(explanationText != null) {
                explanationText.setText("");
            }
            if(explanationImage != null) {
                explanationImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setSyncText(String text) {
        lastSyncText.setText(text);
    }
}
