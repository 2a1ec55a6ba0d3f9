/*
 * Closes dialog 3 on the held activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dev.app.aghani.chadia;

import android.widget.Toast;

final class TrackInfoErrorToast
		implements Runnable
{
	final Audio491058 outer;

	TrackInfoErrorToast(Audio491058 activity)
	{
		this.outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
