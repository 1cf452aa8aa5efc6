package com.mivorio.dev492494.app700707;

/**
 * The app's session singleton, created on first use through its holder class.
 */
final class SessionHolder
{
	static final class InstanceHolder
	{
		/**
		 * The JVM initialises this class once, on first access and thread-safely, and so creates
		 * the instance.
		 */
		static final SessionHolder INSTANCE = new SessionHolder();
	}

	private SessionHolder()
	{
	}
}
