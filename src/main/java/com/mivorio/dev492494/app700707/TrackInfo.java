package com.mivorio.dev492494.app700707;

import android.content.Context;

/**
 * The tags read from a track's file: artist, album and year (each "" when the file has none).
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year)
	{
		// Null tags become "", so toString can skip a tag by its length alone.
		this.artist = clean(artist);
		this.album = clean(album);
		this.year = clean(year);
	}

	private static String clean(String tag)
	{
		return (tag == null) ? "" : tag.trim();
	}

	/**
	 * The text the track info dialog shows as the description: one "Label: value" line for each
	 * tag the file has, in the order artist, album, year; "" when it has none.
	 */
	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder();
		appendLine(text, R.string.artist, "Artist", artist);
		appendLine(text, R.string.album, "Album", album);
		appendLine(text, R.string.year, "Year", year);
		return text.toString();
	}

	private static void appendLine(StringBuilder text, int labelId, String defaultLabel, String value)
	{
		// Tags that are empty, or only spaces before trimming, give no line.
		if (value.length() == 0)
			return;
		// Without an application context, the English default label is used instead of the string
		// resource.
		Context context = MivorioApplication.getAppContext();
		// The newline goes only between lines, so the text never starts or ends with one.
		if (text.length() > 0)
			text.append('\n');
		text.append(context != null ? context.getString(labelId) : defaultLabel).append(": ").append(value);
	}
}
