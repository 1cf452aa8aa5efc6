package com.mivorio.dev492494.app700707;

/**
 * Where an ad may be placed on a screen.
 */
final class AdConfig
{
	/**
	 * CONTENT is the only position, and AppInitializer.showAd always passes it.
	 */
	enum AdPosition
	{
		CONTENT
	}

	private AdConfig()
	{
	}
}
