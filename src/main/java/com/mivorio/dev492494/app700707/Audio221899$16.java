/*
 * Receives the outcome of a track item request for one AudioItem: a result goes to showTrackInfo,
 * and an error message is kept only for codes -1 and -3.
 */
package com.mivorio.dev492494.app700707;

final class Audio221899$16
	implements ItemRequest.ResultListener
{

	final Audio221899 audio;
	final AudioItem item;


	Audio221899$16(Audio221899 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		switch (code)
		{
		default:
			break;

		case -1: 
		case -3: 
			audio.lastErrorHtml = message;
			break;
		}
	}
}
