/*
 * Failure path: removes dialog 3 on the Audio491069 screen and shows a long toast saying track
 * info was unavailable.
 */
package com.dev.app.aghani.chadia;

import android.widget.Toast;

final class Audio491069_ShowInfoFailure implements Runnable {

	final Audio491069 outer;

	Audio491069_ShowInfoFailure(Audio491069 outer) {
        this.outer = outer;
    }

	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
