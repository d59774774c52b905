/*
 * Runnable that, when run, removes the owner's dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.welmelix.anthemes.pochinki;

import android.widget.Toast;

final class Audio486587ErrorRunnable
  implements Runnable
{
  final Audio486587 owner;

  Audio486587ErrorRunnable(Audio486587 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
