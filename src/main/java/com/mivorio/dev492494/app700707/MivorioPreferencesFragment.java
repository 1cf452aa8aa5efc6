/*
 * PreferenceFragmentCompat subclass whose only override, a, has an empty body.
 */
package com.mivorio.dev492494.app700707;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public final void a()
	{
	}
}
