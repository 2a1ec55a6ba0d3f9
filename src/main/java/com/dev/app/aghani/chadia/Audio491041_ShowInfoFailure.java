/*
 * Closes dialog 3 and shows a long toast when the track info cannot be fetched.
 */
package com.dev.app.aghani.chadia;

import android.widget.Toast;

final class Audio491041_ShowInfoFailure implements Runnable {
	final Audio491041 outer;

	Audio491041_ShowInfoFailure(Audio491041 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();

	}
}
