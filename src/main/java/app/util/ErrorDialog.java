package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import dk.alvelor.mymovies3forandroidfree.R;

/**
 * Class used to display error messages in a dialog
 * 
 */
public class ErrorDialog {
    private DialogInterface.OnDismissListener dismissListener = null;

    /**
     * Constructor that takes a title for the dialog
     * 
     * @param context
     *            context of the calling activity
     * @param message
     *            message string to display
     * @param title
     *            title of the dialog
     */
    public ErrorDialog(Context context, String message, String title) {
        // With no context nothing is shown. Every constructor shows its dialog at once.
        if (context == null) {
            return;
        }
        dismissListener = null;
        showDialog(context, message, title);
    }

    /**
     * Constructor that gives the dialog a default title
     * 
     * @param context
     *            activity context
     * @param message
     *            message string to display
     */
    public ErrorDialog(Context context, String message) {
        // An empty message shows nothing here, unlike the constructor that takes a title.
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }

        String title = context.getString(R.string.error);
        /*
         * A connection failure message gets the 'Connection failed' title
         */
        if (message.equalsIgnoreCase(context.getString(R.string.error_connection_failed_prompt))) {
            title = context.getString(R.string.error_connection_failed_title);
        }
        dismissListener = null;
        showDialog(context, message, title);
    }

    /**
     * Same as the two-argument form, plus a listener that runs when the dialog closes.
     */
    public ErrorDialog(Context context, String message, DialogInterface.OnDismissListener listener) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }

        String title = context.getString(R.string.error);
        /*
         * A connection failure message gets the 'Connection failed' title
         */
        if (message.equalsIgnoreCase(context.getString(R.string.error_connection_failed_prompt))) {
            title = context.getString(R.string.error_connection_failed_title);
        }
        dismissListener = listener;
        showDialog(context, message, title);
    }

    private void showDialog(Context context, String message, String title) {
        // Not cancelable, so only the OK button closes it. cancel() still fires the dismiss
        // listener.
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message).setCancelable(false).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create();

        // An empty or null title leaves the dialog without a title.
        if (!TextUtils.isEmpty(title))
            dialog.setTitle(title);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null)
                    dismissListener.onDismiss(dialog);

                // Cleared so that a second dismiss does not call the caller's listener again.
                dismissListener = null;
            }
        });

        dialog.show();
    }

}
