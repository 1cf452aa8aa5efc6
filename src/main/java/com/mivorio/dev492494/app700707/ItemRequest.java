package com.mivorio.dev492494.app700707;

/**
 * A request for a live stream's station data (see MetadataTask, which does the fetching).
 */
final class ItemRequest
{
	/**
	 * No instances; the class only holds the ResultListener interface.
	 */
	private ItemRequest()
	{
	}

	/**
	 * Gets the station data of a live stream, or an error message with its code.
	 */
	interface ResultListener
	{
		void onResult(ItemResult result);

		void onError(String message, int code);
	}
}
