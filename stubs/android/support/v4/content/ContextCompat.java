// Stands in for the support library's android.support.v4.content.ContextCompat: a small working
// stand-in whose only member hands the permission check on to the framework Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
