package com.welmelix.anthemes.pochinki;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, leaving track fields untouched.
 */
final class AudioScreenBTrackErrorTask implements Runnable {

    final Audio486576 audioScreen;

    AudioScreenBTrackErrorTask(Audio486576 audioScreen) {
        this.audioScreen = audioScreen;
    }

    @Override
    public final void run() {
        this.audioScreen.removeDialog(Audio486576.PROGRESS_DIALOG);
        Toast.makeText(this.audioScreen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
