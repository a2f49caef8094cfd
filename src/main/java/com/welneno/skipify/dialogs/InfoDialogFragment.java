/*
 * Builds a non-cancelable info dialog from an inflated layout whose text view shows an HTML string
 * resource with clickable links; the single button dismisses it.
 */
package com.welneno.skipify.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.welneno.skipify.R;
import com.welneno.skipify.utils.HtmlUtils;

public class InfoDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A custom view is used instead of setMessage so the text view can be given a link
        // movement method.
        View rootView = View.inflate(getActivity(), R.layout.info_text, null);

        TextView messageText = rootView.findViewById(R.id.info_textView);
        messageText.setText(HtmlUtils.fromHtml(getString(R.string.info_html)));
        // Without this movement method, links in the HTML text render but do not respond to taps.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(getActivity());
        setCancelable(false);
        infoDialogBuilder.setTitle(getString(R.string.info_title));
        infoDialogBuilder.setView(rootView);
        infoDialogBuilder.setPositiveButton(getString(R.string.info_ok), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        return infoDialogBuilder.create();
    }
}
