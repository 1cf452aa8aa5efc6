package com.mivorio.dev492494.app700707;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file on a server from its URL.
 */
final class NetworkInfoTask
	extends InfoTask<String, TrackInfo>
{
	private final Listener listener;

	NetworkInfoTask(AudioItem item, Listener listener)
	{
		super(item);
		this.listener = listener;
	}

	@Override
	protected TrackInfo load(String url) throws Exception
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The form with headers is the one that takes a network URL (the other takes a file path).
			retriever.setDataSource(url, new HashMap<String, String>());
			// A tag the file lacks comes back as null from extractMetadata and is passed on as
			// null.
			return readTags(retriever);
		}
		finally
		{
			// Released in finally, so the retriever is freed even when setDataSource throws.
			retriever.release();
		}
	}

	@Override
	protected void onLoaded(TrackInfo info)
	{
		listener.onLoad(item, info);
	}

	@Override
	protected void onFailed(String message)
	{
		listener.onError(item, message);
	}
}
