package com.cyvolix.documentscanner.helpers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

public class MessagingUtility {
    /**
     * Indeterminate, non-cancelable progress dialog showing the message passed in.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        public String message;

        public ProgressDialogFragment(String message) {
            this.message = message;
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(this.message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            // Swallow the back key so the dialog cannot be dismissed
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // Returning true consumes the back key (keycode 4), while every other key passes
                    // through. Together with the two flags above, this means only code can dismiss the
                    // dialog.
                    return keyCode == 4;
                }
            });
            return progressDialog;
        }
    }
}
