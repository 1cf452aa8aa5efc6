package com.mivorio.dev492494.app700707;

final class Audio221899$18
	implements Runnable
{

	final Audio221899 audio;
	final AudioItem item;


	Audio221899$18(Audio221899 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio221899.access$5100(audio);
		Audio221899.access$5300(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio221899.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
