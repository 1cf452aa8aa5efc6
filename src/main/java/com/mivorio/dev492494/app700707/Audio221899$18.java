/*
 * Follows the same display path as the TrackInfo callback but without lookup data: after removing
 * dialog 3 and clearing the pending request, it shows dialog 2 with only the item's title and
 * description.
 */
package com.mivorio.dev492494.app700707;

final class Audio221899$18
	implements Runnable
{

	final Audio221899 audio;
	final AudioItem item;


	Audio221899$18(Audio221899 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
