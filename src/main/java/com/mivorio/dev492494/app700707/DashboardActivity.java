package com.mivorio.dev492494.app700707;

/**
 * Base of the dashboard, the app's root screen: it has no parent to go up to.
 */
public abstract class DashboardActivity extends MivorioActivity
{
	/**
	 * Final, so no dashboard subclass can make the root screen go up.
	 */
	@Override
	protected final boolean isParentReachable()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Dashboard";
	}
}
