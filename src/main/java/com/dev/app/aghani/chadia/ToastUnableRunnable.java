/*
 * Closes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.dev.app.aghani.chadia;

import android.widget.Toast;

final class ToastUnableRunnable
  implements Runnable
{
  private final Audio491043 owner;
  
  ToastUnableRunnable(Audio491043 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
