package com.welmelix.anthemes.pochinki;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio486586 outer;

    TrackInfoErrorRunnable(Audio486586 outer) {
        this.outer = outer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
