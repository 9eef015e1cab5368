/*
 * Each public method builds an AlertDialog.Builder on the given context, sets an optional title
 * and the message, wires the buttons and listeners, and shows the dialog at once. Nothing is
 * returned, so callers cannot dismiss the dialog themselves. The three showMessageBox overloads
 * all fall through to the private one, passing null for a missing title or callback.
 */
package com.mirabex.tunekast3.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mirabex.tunekast3.R;

/**
 * Simple alert dialogs: a message box with one OK button and a cancelable yes/no question.
 */
public class DialogUtils {

    public static void showMessageBox(Context context, String message) {
        showMessageBox(context, null, message, null);
    }

    public static void showMessageBox(Context context, String title, String message) {
        showMessageBox(context, title, message, null);
    }

    /**
     * onDismiss runs however the box is closed (OK or back).
     */
    public static void showMessageBox(Context context, String message, Runnable onDismiss) {
        showMessageBox(context, null, message, onDismiss);
    }

    /**
     * A null title means no title is set; the message is always set.
     */
    private static void showMessageBox(Context context, String title, String message, final Runnable onDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // Cancelable, so the back key also closes the box, and the dismiss listener below still
        // runs then.
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // onDismiss is hooked to the dismiss listener rather than to the OK click, so it runs
        // exactly once whichever way the box closed.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismiss != null) {
                    onDismiss.run();
                }
            }
        });
        builder.show();
    }

    /**
     * yes runs on the positive button; no runs on the negative button and when the dialog is
     * cancelled. Either may be null.
     */
    public static void showCancelableYesNoDialog(Context context, String title, String message,
            final Runnable yes, final Runnable no) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog is dismissed before yes runs, so it is already closing when the
                // callback starts.
                dialog.dismiss();
                if (yes != null) {
                    yes.run();
                }
            }
        });
        builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (no != null) {
                    no.run();
                }
            }
        });
        // Cancel fires on back, not on the buttons. A button's dismiss() does not call the cancel
        // listener, so no never runs twice for one dialog.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (no != null) {
                    no.run();
                }
            }
        });
        builder.show();
    }
}
