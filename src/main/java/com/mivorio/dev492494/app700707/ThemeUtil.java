package com.mivorio.dev492494.app700707;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtil
{
	// Sorted by attribute id, as obtainStyledAttributes needs.
	private static final int[] STYLE_ATTRS = { R.attr.colorPrimary, R.attr.colorTint };

	private ThemeUtil()
	{
	}

	/**
	 * Returns the colour the theme gives the attribute, or -1 when it gives none.
	 */
	static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)
				&& (value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT))
			return value.data;
		return -1;
	}

	/**
	 * Returns the style the theme's attribute names, or 0 when it names none.
	 */
	static int resolveStyleId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveRefs is false so the reference itself, the style id, is kept rather than
		// followed.
		if (context.getTheme().resolveAttribute(attr, value, false) && (value.type == TypedValue.TYPE_REFERENCE))
			return value.data;
		return 0;
	}

	static TypedArray getStyle(Context context, int styleId)
	{
		// The caller must recycle the returned TypedArray.
		return context.obtainStyledAttributes(styleId, STYLE_ATTRS);
	}

	static int getPrimaryColor(TypedArray style)
	{
		// Indexes 0 and 1 follow the order of STYLE_ATTRS; reordering it swaps which colour each
		// getter reads.
		return style.getColor(0, Color.WHITE);
	}

	static int getTintColor(TypedArray style, int defaultColor)
	{
		return style.getColor(1, defaultColor);
	}
}
