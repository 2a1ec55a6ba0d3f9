package com.dev.app.aghani.chadia;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio491031_ShowInfoFailure implements Runnable {

    final /* synthetic */ Audio491031 this$0;

    Audio491031_ShowInfoFailure(final Audio491031 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
