package com.mivorio.dev492494.app700707;

/**
 * Receives the tags read for a track, or null when none could be read.
 */
interface TrackInfoCallback
{
	/**
	 * Implementations must accept null, which means the tags could not be read.
	 */
	void onTrackInfo(TrackInfo info);
}
