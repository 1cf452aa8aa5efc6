package com.mivorio.dev492494.app700707;

import android.content.Context;
import android.graphics.Color;

/**
 * The app's colour theme.
 */
final class AppTheme
{
	private AppTheme()
	{
	}

	static int defaultColor(Context context)
	{
		int color = ThemeUtil.resolveColor(context, R.attr.colorPrimary);
		// A resolved value of -1 is taken as no colour, and black is used instead.
		return color != -1 ? color : Color.BLACK;
	}

	/**
	 * The name shared when nothing is playing: the app's own name, which the theme carries.
	 */
	static String themeName(Context context, int color)
	{
		// The colour argument plays no part in the result.
		return context.getString(R.string.app_name);
	}
}
