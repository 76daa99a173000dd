/*
 * Runs the scanning screen, which takes a code from a text field (typed, or sent as keystrokes by
 * a hardware scanner) or, in NFC mode, from a tag UID delivered through foreground dispatch to
 * handleIntent. Every code goes through lookUpOnline. That method either sends an insertcheck
 * request to the server or, when offline and not in food-check mode, matches the code against the
 * local delta table and records an offline check. A child placeholder shows either
 * ScanFragmentInstruction or a ScanFragmentDataNew result, and currentFragment remembers which one
 * was loaded last. onResume turns on NFC dispatch and the one-minute delta-update timer and
 * submits pending offline checks, while onPause turns dispatch and the timer off again.
 */
package de.quaviren.idcheck.Fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Classes.AppDatabase;
import de.quaviren.idcheck.Classes.MikPeriodicalDeltaUpdateTask;
import de.quaviren.idcheck.Classes.NetworkReciever;
import de.quaviren.idcheck.Classes.Settings;
import de.quaviren.idcheck.Dao.MikDeltaDao;
import de.quaviren.idcheck.Dao.MikOfflineCheckDao;
import de.quaviren.idcheck.Models.MikOfflineCheck;
import de.quaviren.idcheck.R;
import de.quaviren.idcheck.ResponseHandler.InsertCheckResponseHandler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ScanFragment extends Fragment {
    MenuActivity activity;
    Settings settings;

    /**
     * Fetched lazily in onResume, and only in NFC mode; it stays null on devices without NFC, and
     * both dispatch methods then do nothing.
     */
    private NfcAdapter mNfcAdapter;

    EditText searchText;
    Button searchButton;

    private boolean DEBUG_ONLINE=false;
    RelativeLayout scanLayout;

    /**
     * Assigned in loadFragment before the transaction runs; the timer in ScanFragmentDataNew reads
     * it to decide whether to return to the instructions.
     */
    public Fragment currentFragment;
    /**
     * stopPeriodicalDeltaUpdates cancels this Timer but does not clear it, so
     * startPeriodicalDeltaUpdates relies on the task field being null to build a fresh Timer.
     */
    Timer timer;
    private MikPeriodicalDeltaUpdateTask periodicalDeltaUpdate;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);

        activity =(MenuActivity)view.getContext();
        settings=Settings.getInstance(activity);
        // The instructions are shown again each time the view is recreated, replacing any earlier
        // result.
        loadFragment(new ScanFragmentInstruction());

        searchText = view.findViewById(R.id.search_text);
        searchButton = view.findViewById(R.id.search_button);

        scanLayout=view.findViewById(R.id.scan_layout);

        // Keeps the soft keyboard hidden while the field holds focus for scanner input; the method
        // exists only from API 21.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        {
            searchText.setShowSoftInputOnFocus(false);
        }

        // Focus must sit in this field so that keystrokes sent by a hardware scanner land in it.
        searchText.requestFocus();

        searchText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
            // With an empty field every key passes through unhandled. Enter submits and consumes
            // the event. Key 285 submits only in barcode mode and key 286 in any mode, and both
            // return false so the key still reaches normal handling.
            if (!searchText.getText().toString().isEmpty()){
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    searchButtonClicked();
                    return true;
                } else if ((keyEvent.getKeyCode() == 285 && settings.getScanModeBarcode()) || (keyEvent.getKeyCode() == 286)) {
                    // Scanner trigger keys
                    searchButtonClicked();
                    return false;
                }
                }
                return false;
            }
            });

        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(!searchText.getText().toString().isEmpty()) {
                    searchButtonClicked();
                }
            }
        });

        // The search row is shown only for scan mode id 2; any other id hides the whole
        // scan_layout.
        if(settings.getScanModeId()!=2){
            scanLayout.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Swaps the child placeholder's content; commit only schedules the transaction, so
     * currentFragment already names the new fragment before it is actually attached.
     */
    public void loadFragment(Fragment newFragment){
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.placeholder,newFragment);
        currentFragment = newFragment;
        transaction.commit();
    }

    public void searchButtonClicked()
    {
        // The code is copied into the hint before the field is cleared, so it stays visible in
        // grey until the result timer resets the hint.
        searchText.setHint(searchText.getText().toString());
        final ScanFragmentDataNew dataFragment = new ScanFragmentDataNew();
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (!searchText.getText().toString().isEmpty())
        {
            // NFC mode takes precedence over barcode mode; when neither is set nothing is looked
            // up, but the field is still cleared.
            if(settings.getScanModeNFC())
            {
                lookUpRFID(searchText.getText().toString(),dataFragment);
            }
            else if(settings.getScanModeBarcode())
            {
                lookUpBarcode(searchText.getText().toString(),dataFragment);
            }
            searchText.setText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (settings.getScanModeNFC()) {
            if (mNfcAdapter == null) {
                mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            }
            setupForegroundDispatch();
        }
        // A last delta update of -1 leaves the periodic timer off.
        if(settings.getLastDeltaUpdate()!=-1){
            startPeriodicalDeltaUpdates();
        }
        ConnectivityManager cm =(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        // Pending offline checks are sent on resume only when a network is connected or
        // connecting.
        if(AppDatabase.getAppDatabase(activity).offlineCheckDao().getNotDelivered().size()>0 && isConnected){
            NetworkReciever.SubmitOfflineChecks(activity);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Foreground dispatch has to be disabled before the activity pauses, matching the setup
        // done in onResume.
        if(settings.getScanModeNFC()) {
            stopForegroundDispatch();
        }
        stopPeriodicalDeltaUpdates();
    }

    public void setupForegroundDispatch() {

        if (mNfcAdapter != null) {
            // SINGLE_TOP makes the tag intent go back to the running activity instance through
            // onNewIntent instead of starting a new one.
            Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);

            // Within an inner array every tech must match; across the outer array any one match is
            // enough, so NfcV tags or NdefFormatable tags qualify.
            String[][] techListsArray = new String[][]{
                    new String[]{NfcV.class.getName()},
                    new String[]{NdefFormatable.class.getName()}
            };

            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                ndef.addDataType("*/*");    /* Handles all MIME based dispatches.
										   You should specify only the ones that you need. */
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }

            IntentFilter techDetected = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            techDetected.addDataScheme("vnd.android.nfc");
            // TAG_DISCOVERED is also registered, but handleIntent acts only on TECH and NDEF
            // actions, so a plain TAG_DISCOVERED intent is ignored there.
            IntentFilter[] mFilters = new IntentFilter[]{
                    ndef,
                    techDetected,
                    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
            };

            mNfcAdapter.enableForegroundDispatch(activity, pendingIntent, mFilters, techListsArray);
        }
    }

    public void stopForegroundDispatch() {
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * Turns the tag's UID bytes into a hex string, shows it as a toast and looks it up as an RFID
     * code; a tag that reports an empty id is skipped.
     */
    public void handleIntent(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String action = intent.getAction();
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra (NfcAdapter.EXTRA_TAG);
            byte[] id = tag.getId();
            if (id.length > 0) {
                String hexstring = Settings.bytesToHexString(id);
                Log.e("NFC_SCAN",hexstring);
                Toast.makeText(activity,hexstring,Toast.LENGTH_SHORT).show();

                final ScanFragmentDataNew dataFragment = new ScanFragmentDataNew();
                dataFragment.badgeId = hexstring;
                lookUpRFID(hexstring,dataFragment);

            }

        }

    }

    public void lookUpRFID(String rfid, final ScanFragmentDataNew dataFragment)
    {
        lookUpOnline("rfid",rfid,dataFragment);
    }

    public void lookUpBarcode(String barcode, final ScanFragmentDataNew dataFragment) {
        lookUpOnline("barcode", barcode,dataFragment);
    }

    /**
     * Decides between the server and the local table. lookUpOffline is true only when there is no
     * connection and food check is off; for example, disconnected with food check off gives true,
     * while connected, or food check on, gives false. With no active location (negative id)
     * nothing happens beyond a toast.
     */
    public void lookUpOnline(String codeName, final String code, final ScanFragmentDataNew dataFragment){
        ConnectivityManager cm =(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        if(activeNetwork!=null)
        {
            isConnected = activeNetwork.isConnectedOrConnecting();
        }
        if(settings.getCurrentActiveLocation()<0)
        {
            Toast.makeText(activity,R.string.choose_location_first,Toast.LENGTH_SHORT).show();
            return;
        }
       // Restarts the delta timer if it was stopped; the call does nothing while the timer and
       // task both exist.
       if(settings.getLastDeltaUpdate()!=-1){

            startPeriodicalDeltaUpdates();
        }
        Log.e("ScanFragment","ConnectionState LookUpOnline: "+isConnected);

        boolean lookUpOffline=false;
            if(isConnected || settings.getSettingsFoodCheck())
            {
                lookUpOffline=false;
            }
            else
            {
                lookUpOffline=true;
            }
        if(lookUpOffline)
        {
            Log.e("lookupOffline", "Lookup offline...");
            MikDeltaDao deltadao = AppDatabase.getAppDatabase(activity).deltaDao();
            if(deltadao.getSize()>0)
            {
                // The code is matched with getByRFID whatever codeName is. A found entry grants
                // access only if it is both active and permitted, and a code that is not found is
                // stored with an empty uid and no permission.
                dataFragment.deltaUpdate = deltadao.getByRFID(code);
                if(dataFragment.deltaUpdate != null)
                {
                    boolean permission = dataFragment.deltaUpdate.active && dataFragment.deltaUpdate.permission;
                    AddOfflineCheck(code,dataFragment.deltaUpdate.uid,permission,dataFragment);
                }
                else
                {
                    AddOfflineCheck(code,"",false,dataFragment);
                }
                return;
            }
            else
            {
                // With an empty delta table and continueWithoutCheck off, control falls through to
                // the server request below.
                Log.e("ScanFragment","LookUpOnline: Achtung leere DB");
                if(settings.getContinueWithoutCheck()){
                    AddOfflineCheck(code,"",false,dataFragment);
                    return;
                }
            }
        }
        // In food-check mode a missing connection stops the scan here, since that mode never uses
        // the local table.
        if(!isConnected && settings.getSettingsFoodCheck())
        {
            Toast.makeText(activity,R.string.no_connection,Toast.LENGTH_SHORT).show();
            return;
        }
        AsyncHttpClient insertCheckClient = NetworkReciever.getClient();
        RequestParams userParams = new RequestParams();
        userParams.put("passphrase", "YOUR_PASSPHRASE");
        userParams.put(codeName, code);
        userParams.put("check",  1);
        userParams.put("ort",settings.getCurrentActiveLocation());
        dataFragment.badgeId = code;
        // Cancels every request still running on this client, so the response to an earlier scan
        // that has not yet arrived is dropped in favour of this one.
        insertCheckClient.cancelAllRequests(true);
        insertCheckClient.get(settings.getURL() + "insertcheck.asp", userParams, new InsertCheckResponseHandler(activity,this,dataFragment,code));
    }

    /**
     * Builds the timer and task only when one of them is missing, and never in food-check mode.
     * The Handler belongs to the calling thread's looper, so the Timer thread only posts the task
     * back to that thread. The task runs at once and then every 60000 ms.
     */
    public void startPeriodicalDeltaUpdates(){
        if(timer==null || periodicalDeltaUpdate==null) {
            if(!settings.getSettingsFoodCheck()) {
                Log.e("ScanFragment", "Starting delta update task");
                periodicalDeltaUpdate = new MikPeriodicalDeltaUpdateTask(activity);
                final Handler handler = new Handler();
                TimerTask delayForExecution = new TimerTask() {

                    @Override
                    public void run() {
                        handler.post(periodicalDeltaUpdate);
                    }
                };

                timer = new Timer();
                timer.schedule(delayForExecution, 0, 60000 * 1); // Repeat every minute
            }
        }
    }
    /**
     * Clearing the task makes the next start build both a new task and a new Timer.
     */
    public void stopPeriodicalDeltaUpdates(){
        if(timer!=null){
            timer.cancel();
            Log.e("ScanFragment","Cancel delta update task");
        }
        if(periodicalDeltaUpdate!=null){
            periodicalDeltaUpdate.kill();
            periodicalDeltaUpdate=null;
        }
    }

    /**
     * Marks the result as offline, stores a check row for the active location, then shows the
     * result. A negative dot id is stored as 0 (for example -1 becomes 0, while 7 stays 7). Each
     * row gets a random UUID as its check id and the current time in epoch milliseconds.
     */
    public void AddOfflineCheck(String badgeId, String uid, boolean permission, ScanFragmentDataNew dataFragment) {
        dataFragment.offline=true;
        Log.e("ScanFragment","Adding Offline Check: [BadgeId: "+badgeId+", uid: "+uid+", permission: "+permission+"]");
        MikOfflineCheckDao dao = AppDatabase.getAppDatabase(activity).offlineCheckDao();
        MikOfflineCheck entry = new MikOfflineCheck();
        entry.id=0;
        entry.locationId=settings.getCurrentActiveLocation();
        entry.badgeId = badgeId;
        entry.uid = uid;
        entry.dotId = settings.getDotId()<0?0:settings.getDotId();
        entry.checkId=UUID.randomUUID().toString();
        entry.permission = permission;
        entry.timestamp = System.currentTimeMillis();
        dao.insertOfflineChecks(entry);
        loadFragment(dataFragment);
    }

}
