package com.mivorio.dev492494.app700707;

import android.app.Activity;
import android.content.Intent;

public class NavigationHelper
{
	public static final String EXTRA_NAVIGATION_ID = "com.mivorio.dev492494.app700707.NAVIGATION_ID";

	// The navigation id the screen was started with, or -1 when none was passed
	public static int getNavigationId(Activity activity)
	{
		Intent intent = activity.getIntent();
		if (intent == null)
		{
			return -1;
		}
		// -1 is also the fallback, so a screen started with the id -1 cannot be told from one
		// started with none.
		return intent.getIntExtra(EXTRA_NAVIGATION_ID, -1);
	}
}
