/*
 * Abstract MivorioActivity subclass that also receives AdapterView item clicks.
 */
package com.mivorio.dev492494.app700707;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
