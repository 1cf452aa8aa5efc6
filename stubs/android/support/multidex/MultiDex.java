// Stands in for the support library's android.support.multidex.MultiDex: a small working
// stand-in. Every VM this app runs on (ART, API 21+, and the JVM host) loads all dex files of
// the app natively, so install has nothing to do, as the real library also does on such VMs.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    public static void install(Context context) {
        // Native multidex: the secondary dex files are already on the class path.
    }
}
