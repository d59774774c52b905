/*
 * Removes the dialog with id 3 and shows a long toast saying track info is unavailable. The Toast
 * needs a thread with a Looper.
 */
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
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
