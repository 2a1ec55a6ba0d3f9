package com.dev.app.aghani.chadia;

import android.widget.Toast;

/**
 * Duration 1 is Toast.LENGTH_LONG. The progress dialog is removed before the toast is shown.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio491049 this$0;

	TrackInfoErrorRunnable(Audio491049 audiofragment) {
		this$0 = audiofragment;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
