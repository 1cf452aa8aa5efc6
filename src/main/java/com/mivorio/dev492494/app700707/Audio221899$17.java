/*
 * Fills the activity's track info fields from the returned TrackInfo for one item, using empty
 * strings when it is null, then clears the pending request state and shows dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev492494.app700707;

final class Audio221899$17
	implements TrackInfoCallback
{

	final Audio221899 audio;
	final AudioItem item;


	Audio221899$17(Audio221899 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingInfoItem = null;
		audio.showDialog(2);
	}
}
