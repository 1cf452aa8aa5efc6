package com.mivorio.dev492494.app700707;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass gives its layout through setContentView(), the base
 * sets up the action bar (title, Up to the parent screen) and hands the theme's colours to
 * onToolbarSwatchReady once the subclass has built its views.
 */
public abstract class MivorioActivity extends Activity
{
	/**
	 * Tells whether a screen can go up to its parent: the first class of its parent array must be
	 * an activity other than the screen itself, and the screen's style must be the one whose
	 * action bar shows Up.
	 */
	public static class ParentChecker
	{
		private static final String UP_STYLE = "material";

		public boolean isReachable(MivorioActivity activity, String style)
		{
			// Only the first parent name is checked.
			String[] parents = activity.getParentClassNamesArray();
			if (!UP_STYLE.equals(style) || (parents == null) || (parents.length == 0))
				return false;
			try
			{
				Class<?> parent = Class.forName(parents[0]);
				// The parent must differ from the screen's own class, so Up never reopens the same
				// screen.
				return Activity.class.isAssignableFrom(parent) && (parent != activity.getClass());
			}
			catch (ClassNotFoundException e)
			{
				return false;
			}
		}
	}

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			if (isToolbarEnabled())
			{
				// Up shows only when isParentReachable is true, which the base never makes it.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				actionBar.show();
			}
			else
			{
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The colours go out after the subclass's onCreate, when its views exist.
		int primaryColor = ThemeUtil.resolveColor(this, R.attr.colorPrimary);
		// -1 stands for "no colour", so an opaque white primary colour (0xFFFFFFFF, which is -1 as
		// an int) counts as none and leaves the status bar alone.
		if (getHandleCustomWindowColor() && (primaryColor != -1))
			getWindow().setStatusBarColor(primaryColor);
		// The base never resolves an item colour and always passes -1 for it.
		onToolbarSwatchReady(primaryColor, -1);
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected String getActivityTypeForAnalytics()
	{
		return "";
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}

	/**
	 * Called with the toolbar's colour and its items' colour; -1 means no colour.
	 */
	protected void onToolbarSwatchReady(int primaryColor, int toolbarItemColor)
	{
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch)
	{
		// The default ignores the inflater and hasSearch.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Object kept across a configuration change; read back with getLastNonConfigurationInstance.
	 */
	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance()
	{
		// Final, so subclasses keep state through onRetainCustomNonConfigurationInstance instead.
		return onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up is handled only when the parent is reachable; otherwise the item goes to the
		// platform's handling.
		if ((item.getItemId() == android.R.id.home) && isParentReachable())
		{
			try
			{
				// A subclass that makes isParentReachable true must name at least one parent. The
				// default empty array would throw ArrayIndexOutOfBoundsException here, which is
				// not caught.
				Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
				// CLEAR_TOP with SINGLE_TOP returns to a parent already in the task, removing the
				// screens above it, rather than stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
			catch (ClassNotFoundException e)
			{
				return false;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
