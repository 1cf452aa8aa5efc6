package com.mivorio.dev492494.app700707;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups: loads one source in the background and hands the result (or
 * the failure) to the subclass's listener on the main thread, together with the item that was
 * asked about. A cancelled task calls no listener (AsyncTask skips onPostExecute).
 */
abstract class InfoTask<Source, Result>
	extends AsyncTask<Source, Void, Result>
{
	/**
	 * Gets the tags of a track's file (AssetInfoTask, NetworkInfoTask).
	 */
	interface Listener
	{
		void onError(AudioItem item, String message);

		void onLoad(AudioItem item, TrackInfo info);
	}

	final AudioItem item;
	/**
	 * Volatile because load runs on the background thread and onPostExecute reads it on the main
	 * thread.
	 */
	private volatile String errorMessage;

	InfoTask(AudioItem item)
	{
		this.item = item;
	}

	/** Runs in the background; throws (or returns null) when the source gives no result. */
	protected abstract Result load(Source source) throws Exception;

	protected abstract void onLoaded(Result result);

	protected abstract void onFailed(String message);

	@Override
	protected final Result doInBackground(Source... sources)
	{
		try
		{
			// Only the first source is loaded. Executing with no argument throws here, and the
			// catch below reports it as a failure.
			Result result = load(sources[0]);
			if (result == null)
				errorMessage = "No result";
			return result;
		}
		catch (Exception ex)
		{
			// String.valueOf turns a null message into the text "null", so onFailed never gets
			// null from this path.
			errorMessage = String.valueOf(ex.getMessage());
			return null;
		}
	}

	@Override
	protected final void onPostExecute(Result result)
	{
		// A null result always counts as a failure, so load can never report an empty success as
		// null.
		if (result != null)
			onLoaded(result);
		else
			onFailed(errorMessage);
	}

	/**
	 * Reads artist, album and year from a retriever whose data source is set.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}
}
