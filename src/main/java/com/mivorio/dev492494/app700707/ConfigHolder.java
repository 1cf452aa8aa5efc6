package com.mivorio.dev492494.app700707;

/**
 * The app's configuration singleton, created on first use through its holder class.
 */
final class ConfigHolder
{
	/**
	 * Java initializes this class on first access only, and only once, even when accessed from
	 * several threads.
	 */
	static final class InstanceHolder
	{
		static final ConfigHolder INSTANCE = new ConfigHolder();
	}

	private ConfigHolder()
	{
	}
}
