/*
 * Dialog button listener that closes the dialog and then finishes the activity given at
 * construction, whichever button was pressed.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public final class CloseActivityListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public CloseActivityListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        // Dismissing first keeps the dialog from outliving its finished activity.
        dialogInterface.dismiss();
        activity.finish();
    }
}
