/*
 * Navigation-drawer listener that hands each selected menu item, with the stored activity, to
 * ResourcesFlusher.onDrawerItemSelected, which does the actual handling.
 */
package unnamed;

import android.app.Activity;
import android.view.MenuItem;

import androidx.appcompat.app.ResourcesFlusher;

import com.google.android.material.navigation.NavigationView;

public final class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {
    private final Activity activity;

    public NavigationItemListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        ResourcesFlusher.onDrawerItemSelected(this.activity, menuItem);
        // Returning true makes NavigationView show the item as selected for every item, whatever
        // the handler did.
        return true;
    }
}
