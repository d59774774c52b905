package com.welmelix.anthemes.pochinki;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; no track fields change.
 */
final class AudioScreenATrackErrorTask implements Runnable {

    final Audio486569 audioScreen;

    AudioScreenATrackErrorTask(Audio486569 audioScreen) {
        this.audioScreen = audioScreen;
    }

    @Override
    public final void run() {
        this.audioScreen.removeDialog(3);
        Toast.makeText(this.audioScreen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
