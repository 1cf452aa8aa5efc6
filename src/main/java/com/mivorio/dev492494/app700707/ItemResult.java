package com.mivorio.dev492494.app700707;

import android.text.Html;

/**
 * A live stream's listener statistics, as a SHOUTcast (v1) server's status page "/7.html" gives
 * them: "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
 * inside the page's body. The station name shown is the SONGTITLE field, i.e. what the station
 * airs now (the page carries no other name; the stream's icy-name header comes only with the audio).
 */
final class ItemResult
{
	/**
	 * All zeros and an empty name. empty() hands out this one instance, so callers compare it with
	 * ==.
	 */
	private static final ItemResult EMPTY = new ItemResult(0, 0, 0, 0, 0, 0, "");

	/** 1 when the station has a source connected (on air), 0 when not. */
	final int status;
	final int currentListeners;
	final int uniqueListeners;
	final int peakListeners;
	final int maxListeners;
	/** In kbps. */
	final int bitrate;
	private final String stationName;

	/**
	 * Parameters follow the page's field order (current, status, peak, max, unique, bitrate,
	 * title), not the order of the fields above.
	 */
	private ItemResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String stationName)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.stationName = stationName;
	}

	/** The one "no data" result; callers compare with it by identity. */
	static ItemResult empty()
	{
		return EMPTY;
	}

	/** Never null; "" when the server names nothing. */
	String getStationName()
	{
		return stationName;
	}

	/**
	 * Reads the status page's text; null when it is not such a page (fewer than six numbers).
	 */
	static ItemResult fromStatusPage(String page)
	{
		// Html.fromHtml drops the html/body tags and decodes entities in the title.
		String[] fields = Html.fromHtml(page, Html.FROM_HTML_MODE_LEGACY).toString().trim().split(",", 7);
		// The limit of 7 keeps commas inside the title: "12,1,40,100,9,128,Artist, Song" gives the
		// title "Artist, Song".
		if (fields.length < 6)
			return null;
		int[] numbers = new int[6];
		try
		{
			// One non-number among the first six fields rejects the whole page.
			for (int i = 0; i < 6; i++)
				numbers[i] = Integer.parseInt(fields[i].trim());
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
		// A page with exactly six fields gets the empty name.
		String title = (fields.length > 6) ? fields[6].trim() : "";
		return new ItemResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
	}
}
