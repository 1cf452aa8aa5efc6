package com.mivorio.dev492494.app700707;

final class Audio221899$17
	implements TrackInfoCallback
{

	final Audio221899 audio;
	final AudioItem item;


	Audio221899$17(Audio221899 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio221899.access$5100(audio);
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio221899.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio221899.access$5300(audio);
		audio.showDialog(2);
	}
}
