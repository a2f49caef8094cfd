/*
 * Shows a one-button dialog whose message is an HTML string resource turned into styled text; the
 * button only dismisses it.
 */
package com.welneno.skipify.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.welneno.skipify.R;
import com.welneno.skipify.utils.HtmlUtils;

/**
 * Shows the user the first run dialog
 */

public class FirstRunDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The resource holds HTML markup, so it is converted to styled text before being set as
        // the message.
        CharSequence firstRunText = HtmlUtils.fromHtml(getResources().getString(R.string.firstRun_text));

        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so back or an outside tap does not close it; only the button does.
        setCancelable(false);
        infoDialogBuilder.setTitle(getString(R.string.firstRun_title));
        infoDialogBuilder.setMessage(firstRunText);


        infoDialogBuilder.setPositiveButton(getString(R.string.firstRun_ok), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        return infoDialogBuilder.create();
    }


}
