/*
 * Asks the user to confirm removing one blacklist row, whose id the caller passes as a string
 * argument under KEY_DELETE. On confirmation the row is deleted through the shared database
 * helper, and a refresh broadcast carrying KEY_SUCCESS is sent to this app so a list can reload;
 * cancelling only dismisses the dialog.
 */
package com.welneno.skipify.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.welneno.skipify.R;
import com.welneno.skipify.database.DbContract;
import com.welneno.skipify.database.DbHelper;

public class DeleteDialogFragment extends DialogFragment {

    public static final String KEY_DELETE = "delete";
    public static final String KEY_SUCCESS = "delete_ok";
    private SQLiteDatabase db;
    /**
     * Row id to delete, read from the fragment arguments when the dialog is built.
     */
    private String ID;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DbHelper dbHelper = DbHelper.getInstance(getActivity());
        db = dbHelper.getWritableDatabase();
        ID = getArguments().getString(KEY_DELETE);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.delete_title));
        alertDialogBuilder.setMessage(getString(R.string.delete_text));
        alertDialogBuilder.setNegativeButton(getString(R.string.delete_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // if this button is clicked, close
                dismiss();
            }
        });

        alertDialogBuilder.setPositiveButton(getString(R.string.delete_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The id is bound as a selection argument; if no row matches, nothing is deleted
                // but the broadcast below is still sent.
                db.delete(DbContract.BlacklistEntry.TABLE_NAME, DbContract.BlacklistEntry._ID + "=?", new String[]{ID});
                //Send broadcast to inform that rows have been deleted
                Intent intent = new Intent();
                // Limiting the intent to this package keeps the refresh action from reaching other
                // apps.
                intent.setPackage(getActivity().getPackageName());
                intent.setAction("com.welneno.skipify.refreshlist");
                intent.putExtra(KEY_SUCCESS, true);
                getActivity().sendBroadcast(intent);
            }
        });

        return alertDialogBuilder.create();
    }
}
