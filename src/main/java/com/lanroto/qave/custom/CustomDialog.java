/*
 * Builds and immediately shows a two-button confirmation dialog whose positive button calls back
 * through ConfirmI.
 */
package com.lanroto.qave.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanroto.qave.R;

public class CustomDialog {
    private AlertDialog.Builder dialog;

    /**
     * The dialog is shown inside the constructor. Cancel dismisses it with no callback, and
     * setCancelable(false) keeps back presses and outside touches from closing it, so only the two
     * buttons end it.
     */
    public CustomDialog(Context context, int message, int textPositiveBtn, final ConfirmI confirm) {
        dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(textPositiveBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirm.onClick();
                    }
                })
                .setCancelable(false);
        dialog.show();
    }

    public interface ConfirmI{
        void onClick();
    }
}
