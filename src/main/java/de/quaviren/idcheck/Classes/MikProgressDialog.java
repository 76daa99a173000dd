/*
 * Thin wrapper over the platform progress dialog: built with a title and message, shown by
 * showDialog and closed by hideDialog.
 */
package de.quaviren.idcheck.Classes;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog with a title and a message.
 */
public class MikProgressDialog {
    private ProgressDialog dialog;

    public MikProgressDialog(Context context, String title, String message) {
        dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
    }

    public void showDialog() {
        dialog.show();
    }

    public void hideDialog() {
        // Dismissing only while the dialog is shown makes a second hideDialog call harmless.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
