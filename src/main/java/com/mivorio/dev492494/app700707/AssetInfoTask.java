/*
 * Runs a MediaMetadataRetriever over the descriptor's byte range to build a TrackInfo, then passes
 * the result, or the failure message, to the listener together with the item given at
 * construction.
 */
package com.mivorio.dev492494.app700707;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track from its opened descriptor (which it closes).
 */
final class AssetInfoTask
	extends InfoTask<AssetFileDescriptor, TrackInfo>
{
	private final Listener listener;

	AssetInfoTask(AudioItem item, Listener listener)
	{
		super(item);
		this.listener = listener;
	}

	@Override
	protected TrackInfo load(AssetFileDescriptor fd) throws Exception
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		}
		finally
		{
			// Release and close run even when setDataSource or readTags throws, so the descriptor
			// is closed on every path.
			retriever.release();
			fd.close();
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
