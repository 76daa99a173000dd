/*
 * Base handler for the app's async HTTP requests. onStart opens a progress dialog with the
 * handler's title and message and logs the request address, and onFinish closes the dialog.
 * Success, failure and retries are written to the log file under the title. The dialog is created
 * only in onStart, so a handler whose request never starts shows nothing.
 */
package de.quaviren.idcheck.ResponseHandler;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.quaviren.idcheck.Classes.LogFileWriter;
import de.quaviren.idcheck.Classes.MikProgressDialog;

/**
 * Base of the request handlers: shows a progress dialog with title and message while the request
 * runs, and logs its course.
 */
public class MikResponseHandler extends AsyncHttpResponseHandler {
    protected Context context;
    protected String title;
    protected String message;
    /**
     * Created in onStart; it is null before that.
     */
    private MikProgressDialog dialog;

    public MikResponseHandler(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void onStart() {
        dialog = new MikProgressDialog(context, title, message);
        dialog.showDialog();
        // The start goes both to logcat and to the log file, and includes the request address.
        Log.e(title, message + " start " + getRequestURI());
        LogFileWriter.appendLog(title, message + " start " + getRequestURI());
    }

    @Override
    public void onFinish() {
        // The null check covers a finish without a start before it.
        if (dialog != null) {
            dialog.hideDialog();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        LogFileWriter.appendLog(title, "Success " + statusCode);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Log.e(title, "Failure " + statusCode, error);
        // The error is appended as its string form, so the log file records the exception type and
        // message without a stack trace.
        LogFileWriter.appendLog(title, "Failure " + statusCode + " " + error);
    }

    @Override
    public void onRetry(int retryNo) {
        LogFileWriter.appendLog(title, "Retry " + retryNo);
    }
}
