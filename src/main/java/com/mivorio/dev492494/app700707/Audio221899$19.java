/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev492494.app700707;

import android.widget.Toast;

final class Audio221899$19
	implements Runnable
{

	final Audio221899 audio;


	Audio221899$19(Audio221899 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
