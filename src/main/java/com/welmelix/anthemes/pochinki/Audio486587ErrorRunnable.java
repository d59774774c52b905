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
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
