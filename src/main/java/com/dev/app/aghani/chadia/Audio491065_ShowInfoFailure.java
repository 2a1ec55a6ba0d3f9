package com.dev.app.aghani.chadia;

import android.widget.Toast;

final class Audio491065_ShowInfoFailure
    implements Runnable
{
    final Audio491065 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first so the toast is not hidden behind it.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio491065_ShowInfoFailure(Audio491065 outer)
    {
        this.outer = outer;
    }
}
