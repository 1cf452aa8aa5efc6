// Stands in for the support library's android.support.v7.preference.PreferenceFragmentCompat: a
// small working stand-in, a framework Fragment whose subclass builds its preferences in a() (the
// obfuscated onCreatePreferences), called as the fragment starts (onCreate).
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    /** Builds this fragment's preferences. */
    public abstract void a();
}
