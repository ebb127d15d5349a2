/*
 * A DialogFragment around an indeterminate ProgressDialog that the user cannot close.
 * ResourcesFlusher.showProgressDialog creates it, and only the code that showed it can dismiss it.
 */
package com.cyvolix.documentscanner.helpers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

public class MessagingUtility {
    /**
     * Indeterminate, non-cancelable progress dialog showing the message passed in. The message is
     * kept in the arguments, so the dialog the fragment manager recreates (after a rotation) shows
     * it too.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        /**
         * The public no-argument constructor is what the fragment manager uses to recreate the
         * fragment. A fragment built directly with it has no arguments, and onCreateDialog would
         * throw at requireArguments.
         */
        public ProgressDialogFragment() {
        }

        public ProgressDialogFragment(String message) {
            Bundle arguments = new Bundle();
            arguments.putString("message", message);
            setArguments(arguments);
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            // The text is read from the arguments, not a field, so it survives recreation.
            progressDialog.setMessage(requireArguments().getString("message"));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            // Swallow the back key so the dialog cannot be dismissed
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // Returning true consumes the back key, while every other key passes
                    // through. Together with the two flags above, this means only code can dismiss the
                    // dialog.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
            return progressDialog;
        }
    }
}
