package com.dev.app.aghani.chadia;

import android.widget.Toast;

/**
 * The progress dialog is removed before the toast is shown.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio491049 outer;

	TrackInfoErrorRunnable(Audio491049 audiofragment) {
		outer = audiofragment;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
