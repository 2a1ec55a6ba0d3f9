/*
 * A Runnable that removes dialog 3 from the given activity and shows a long toast saying track
 * info could not be obtained.
 */
package com.dev.app.aghani.chadia;

import android.widget.Toast;

final class InfoNotFoundTask implements Runnable {
    final Audio491040 activity;

    InfoNotFoundTask(Audio491040 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
