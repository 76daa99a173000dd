/*
 * Applies a participant delta from the server to the local database. onSuccess records the sync
 * time in Settings and refreshes MenuActivity's sync text. Unless the body is EOF, it then parses
 * CRLF rows of six ';'-separated columns into MikDeltaUpdate objects and replaces the delta table
 * with them. Finally it stores the id getLastDeltaId returns and shows a count toast.
 * feedbackAsToast only changes how the start of the request is reported.
 */
package de.quaviren.idcheck.ResponseHandler;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Classes.AppDatabase;
import de.quaviren.idcheck.Classes.LogFileWriter;
import de.quaviren.idcheck.Classes.Settings;
import de.quaviren.idcheck.Dao.MikDeltaDao;
import de.quaviren.idcheck.Models.MikDeltaUpdate;
import de.quaviren.idcheck.R;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class UpdateDeltaResponseHandler extends MikResponseHandler{

    /**
     * Stays false with the three-argument constructor, so onStart then runs the superclass start
     * handling.
     */
    boolean feedbackAsToast;

    public UpdateDeltaResponseHandler(Context context, String title, String message){
        super(context, title, message);
    }

    public UpdateDeltaResponseHandler(Context context, String title, String message, boolean feedbackAsToast){
        super(context, title, message);
        this.feedbackAsToast = feedbackAsToast;
    }

    @Override
    public void onStart(){
        if(!feedbackAsToast) {
            super.onStart();
        }else{
            Log.e(title, message + " start " + getRequestURI());
            LogFileWriter.appendLog(title, message + " start " + getRequestURI());
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
        super.onSuccess(statusCode, headers, responseBody);

        // Doubled ampersands are collapsed before any parsing.
        String response = new String(responseBody, Charset.forName("utf-8")).replaceAll("&&", "&");

        Calendar cal = Calendar.getInstance(Locale.GERMAN);
        cal.setTimeInMillis(System.currentTimeMillis());
        // Only the time of day, such as 14:05:09, is stored as the last sync.
        String time = new SimpleDateFormat("HH:mm:ss").format(cal.getTime());
        Settings.getInstance(context).setLastSync(time);

        // An exact class match is required, and the sync text refresh is posted to the activity's
        // UI thread.
        if(context.getClass() == MenuActivity.class){
            ((MenuActivity)context).runOnUiThread(new Runnable() {
                public void run() {
                    ((MenuActivity)context).updateSyncText();
                }
            });
        }

        // An EOF body leaves the delta table, the last delta id and the toast untouched.
        if(!response.equals("EOF")) {
            String rows[] = response.split("\r\n");
            ArrayList<MikDeltaUpdate> participants = new ArrayList<>();

            // Each participant spans six ';'-separated columns
            for(int i = 0; i < rows.length; i++){
                String columns[] = rows[i].split(";");
                for(int j = 0; j < columns.length; j++){
                    // k is the last participant before this column. Case 0 appends a new one and
                    // so writes to k + 1, while columns 1 to 5 fill participant k. j restarts with
                    // each row, so every row must begin with an id that Integer.valueOf can parse.
                    int k = participants.size() - 1;
                    switch (j % 6){
                        case 0:
                            participants.add(new MikDeltaUpdate());
                            participants.get(k + 1).deltaId = Integer.valueOf(columns[j]);
                            break;
                        case 1:
                            participants.get(k).badgeId = columns[j];
                            break;
                        case 2:
                            participants.get(k).active = columns[j].equals("1");
                            break;
                        case 3:
                            participants.get(k).permission = columns[j].equals("1");
                            break;
                        case 4:
                            participants.get(k).uid = columns[j];
                            break;
                        case 5:
                            // The parts of the personal-data column are separated by the two
                            // characters backslash and r, which are turned into ### and split. So
                            // Dr\rMax\rX\r(VIP) gives title Dr, name Max, company X, and category
                            // VIP once the first and last characters are cut.
                            columns[j] = columns[j].replace("\\r", "###");
                            String[] rawPersonalData = columns[j].split("###");
                            // With fewer than three parts, title, name and company stay null, and
                            // a category needs a fourth part.
                            if(rawPersonalData.length > 2) {
                                participants.get(k).title = rawPersonalData[0];
                                participants.get(k).name = rawPersonalData[1];
                                participants.get(k).company = rawPersonalData[2];
                                if(rawPersonalData.length > 3) {
                                    participants.get(k).category = rawPersonalData[3].substring(1, rawPersonalData[3].length() - 1);
                                }
                            }
                            break;
                    }
                }
            }

            AppDatabase db = AppDatabase.getAppDatabase(context);
            MikDeltaDao deltaDao = db.deltaDao();
            // Clearing first leaves the table holding only this response's participants.
            deltaDao.clearTable();
            deltaDao.insertDeltaUpdateList(participants);
            Settings.getInstance(context).setLastDeltaUpdate(deltaDao.getLastDeltaId());
            if(participants.size() > 0) {
                // The %i placeholder receives the count, so 5 participants show the plural text
                // with 5; exactly one uses the singular string instead.
                String toastText = context.getString(R.string.added_x_datasets).replace("%i", String.valueOf(participants.size()));
                if(participants.size() == 1) toastText = context.getString(R.string.added_1_dataset);
                Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
        super.onFailure(statusCode, headers, responseBody, error);
        Log.e("InitEventHandler", "Response: " + statusCode);
        LogFileWriter.appendLog("InitEventHandler", "Response: " + statusCode);
    }
}
