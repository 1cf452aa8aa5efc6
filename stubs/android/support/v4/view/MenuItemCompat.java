// Stands in for the support library's android.support.v4.view.MenuItemCompat (its obfuscated
// b/a pair): a small working stand-in that puts a menu item into and out of its "working" state.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

public class MenuItemCompat {
    /** Shows the item as working: an indeterminate ProgressBar becomes its action view. */
    public static void b(MenuItem item) {
        View current = item.getActionView();
        if (current instanceof ProgressBar)
            return;
        // A MenuItem exposes no Context: inflating a plain framework layout through the item
        // yields a view built with the menu's own (themed) context, which the bar then uses.
        if (current == null)
            current = item.setActionView(android.R.layout.simple_list_item_1).getActionView();
        ProgressBar progress = new ProgressBar(current.getContext());
        progress.setIndeterminate(true);
        item.setActionView(progress);
    }

    /** Takes the item out of its working state: it shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
