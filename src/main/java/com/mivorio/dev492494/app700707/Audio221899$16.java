package com.mivorio.dev492494.app700707;

final class Audio221899$16
	implements ItemRequest.ResultListener
{

	final Audio221899 audio;
	final AudioItem item;


	Audio221899$16(Audio221899 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(ItemResult itemresult)
	{
		Audio221899.access$3100(audio, item, itemresult);
	}

	/**
	 * Only codes -1 and -3 keep the message as lastErrorHtml; other codes are dropped.
	 */
	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		default:
			break;

		case -1: 
		case -3: 
			audio.lastErrorHtml = s;
			break;
		}
	}
}
