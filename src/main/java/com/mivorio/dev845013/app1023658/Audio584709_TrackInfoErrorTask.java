/*
 * Runnable that ends a failed track info lookup on Audio584709 by removing WAITING_DIALOG and
 * showing a long toast; no track field or pending state is touched.
 */
package com.mivorio.dev845013.app1023658;

import android.widget.Toast;

final class Audio584709_TrackInfoErrorTask implements Runnable
{
    final Audio584709 audio;
    
    Audio584709_TrackInfoErrorTask(final Audio584709 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(Audio584709.WAITING_DIALOG);
        // The wait dialog is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
