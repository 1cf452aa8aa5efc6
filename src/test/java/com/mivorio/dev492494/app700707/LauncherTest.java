/*
 * Checks the launcher's list of four entries, where a tap on each one leads, and how the up button
 * behaves on a screen and on the launcher itself. tap clicks a list position and returns the next
 * activity started, which the tests read for its target class or URI.
 */
package com.mivorio.dev492494.app700707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private static Intent tap(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        // No row view is passed; the position also serves as the item id.
        list.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherListsTheScreensAndOpensTheTappedOne() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.findViewById(R.id.list);
        assertEquals(4, list.getCount());
        assertEquals(activity.getString(R.string.Audio221899_activity_title), list.getItemAtPosition(0));

        assertEquals(Audio221899.class.getName(), tap(activity, 0).getComponent().getClassName());
        assertEquals(Custompage523876.class.getName(), tap(activity, 1).getComponent().getClassName());
        // The last two entries open market URIs, one for this app's listing and one for its
        // developer page.
        Intent store = tap(activity, 2);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.mivorio.dev492494.app700707"), store.getData());
        assertEquals(Uri.parse("market://developer?id=Mivorio"), tap(activity, 3).getData());
    }

    @Test
    public void upFromAScreenGoesBackToTheLauncher() {
        Custompage523876 page = Robolectric.setupActivity(Custompage523876.class);
        // Home on a screen is handled: it returns true, starts the launcher and finishes the
        // screen.
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(page.isFinishing());

        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // On the launcher itself home is not handled, so it returns false.
        assertTrue(!launcher.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }
}
