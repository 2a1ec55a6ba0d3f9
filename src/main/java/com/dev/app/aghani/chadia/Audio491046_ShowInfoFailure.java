/*
 * Failure path of a track-info lookup: removes dialog 3, then shows a long toast with the failure
 * message.
 */
package com.dev.app.aghani.chadia;

import android.widget.Toast;

final class Audio491046_ShowInfoFailure
	implements Runnable
{
	final Audio491046 owner;

    Audio491046_ShowInfoFailure(Audio491046 audio)
    {
        owner = audio;
    }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is dismissed above.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
