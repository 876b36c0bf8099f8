package com.mivorio.dev845013.app1023658;

/**
 * Passes a metadata task's result and progress messages back to the outer Audio584707 for the item
 * captured at creation.
 */
final class Audio584707_TrackInfoListener implements MetadataLoadTask.Listener {
        final Audio584707 outer;
        final AudioItem item;

        Audio584707_TrackInfoListener(Audio584707 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Called when the task has completed.
         * @param result The result returned by the task.
         */
        @Override
        public final void onMetadataLoaded(DialogResult result) {
            // The captured item goes along with the result, so the outer object need not remember
            // which item the task ran for.
            this.outer.showTrackInfo(item, result);
        }

        @Override
        /**
         * Called when the task reports a message.
         * @param message The message reported by the task.
         * @param phase Only the messages of phases -3 and -1 are kept.
         */
        public final void onError(String message, int phase) {
            switch (phase) {
            case -3:
                // A later message in either phase overwrites the earlier one; nothing is appended.
                this.outer.lastBadHtml = message;
                break;

            case -1:
                this.outer.lastBadHtml = message;
                break;
            }
        }
    }
