package com.mivorio.dev492494.app700707;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's start-up and placement calls. Ads are an outside service that is
 * not part of this build: nothing is loaded or shown, and the screens' ad areas stay empty and
 * hidden so the content takes the room.
 */
final class AppInitializer
{
	private AppInitializer()
	{
	}

	/**
	 * Registers nothing, so calling it again has no further effect.
	 */
	static void initialize(Application app)
	{
	}

	static void showAd(Activity activity, LinearLayout adLayout)
	{
		showBannerAd(activity, adLayout, AdConfig.AdPosition.CONTENT);
	}

	/**
	 * The position is ignored: any given layout is hidden, so the content takes its room, and a
	 * null one is skipped.
	 */
	static void showBannerAd(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position)
	{
		if (adLayout != null)
			adLayout.setVisibility(View.GONE);
	}

	static void resume()
	{
	}
}
