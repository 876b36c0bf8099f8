/*
 * Runnable bound at construction to one Audio584707, whose progress dialog and toast it touches;
 * both are UI calls, so run belongs on the activity's main thread, and since nothing is cleared,
 * any pending request state stays as it was.
 */
package com.mivorio.dev845013.app1023658;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports the failure with a long toast. Track fields stay
 * unchanged and the info dialog is not shown.
 */
final class Audio584707_TrackInfoErrorTask implements Runnable {

        /**
         * The activity whose dialog is removed and which serves as the toast's context.
         */
        final Audio584707 outer;

        Audio584707_TrackInfoErrorTask(final Audio584707 audio584707) {
            this.outer = audio584707;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(Audio584707.DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
