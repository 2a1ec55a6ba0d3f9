/*
 * A runnable that removes dialog 3 from outer and shows a long toast saying that track info could
 * not be fetched.
 */
package com.dev.app.aghani.chadia;

import android.widget.Toast;

final class Audio491035_ShowInfoFailure implements Runnable {

    final Audio491035 outer;

    Audio491035_ShowInfoFailure(final Audio491035 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
