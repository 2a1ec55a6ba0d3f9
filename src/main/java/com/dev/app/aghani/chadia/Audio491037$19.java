package com.dev.app.aghani.chadia;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audio491037 outer;

    TrackInfoErrorToast(Audio491037 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
