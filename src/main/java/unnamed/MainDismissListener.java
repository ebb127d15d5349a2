/*
 * Dialog button listener that dismisses the dialog and, only when the stored activity is a
 * MainActivity, passes the click on to its onDialogClicked.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.cyvolix.documentscanner.home_activity.MainActivity;

public final class MainDismissListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public MainDismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        dialogInterface.dismiss();
        // For any other activity type the click does nothing beyond the dismiss.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onDialogClicked();
        }
    }
}
