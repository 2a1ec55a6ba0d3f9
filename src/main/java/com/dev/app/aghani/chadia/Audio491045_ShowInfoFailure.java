/*
 * A Runnable for the owner activity that removes dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.dev.app.aghani.chadia;

import android.widget.Toast;

final class Audio491045_ShowInfoFailure   implements Runnable {

    final Audio491045 owner;
    
    Audio491045_ShowInfoFailure(Audio491045 owner) {
        this.owner = owner;
    }

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
	}
	
}
