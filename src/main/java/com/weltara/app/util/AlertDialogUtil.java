package com.weltara.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.weltara.app.constant.TSLocaleString;

/**
 * Shows a message in an AlertDialog with one or two buttons. The dialog cannot be cancelled with
 * back or an outside touch, so one of its buttons always closes it (a page's JavaScript alert or
 * confirm always gets its answer, and an update prompt cannot be skipped).
 */
public class AlertDialogUtil {

    /**
     * One button labelled TSLocaleString.getCheck() that only closes the dialog.
     */
    public static void showAlertDialog(Context context, String message) {
        showAlertDialog(context, message, TSLocaleString.getCheck(), null);
    }

    public static void showAlertDialog(Context context, String message,
                                       String positive, DialogInterface.OnClickListener positiveListener) {
        showAlertDialog(context, message, positive, positiveListener, null, null);
    }

    /**
     * A null negative label leaves the dialog with the positive button only.
     */
    public static void showAlertDialog(Context context, String message,
                                       String positive, DialogInterface.OnClickListener positiveListener,
                                       String negative, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positive, positiveListener);
        if (negative != null) {
            builder.setNegativeButton(negative, negativeListener);
        }
        builder.show();
    }
}
