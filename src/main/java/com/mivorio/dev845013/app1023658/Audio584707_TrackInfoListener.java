/*
 * Connects one metadata fetch to the outer Audio584707: the success path forwards the result
 * together with the captured item to showTrackInfo, while the error path only records certain
 * failing urls in lastBadStreamUrl and leaves the dialogs untouched.
 */
package com.mivorio.dev845013.app1023658;

/**
 * Passes a metadata task's result and failed urls back to the outer Audio584707 for the item
 * captured at creation.
 */
final class Audio584707_TrackInfoListener implements MetadataLoadTask.Listener {
        /**
         * The activity that receives both the result and the remembered bad url.
         */
        final Audio584707 outer;
        /**
         * Fixed at creation; each listener serves one fetch for one item.
         */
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
         * Called when the lookup failed.
         * @param url The queried stream url.
         * @param code Only the urls of codes ERROR_NO_STATUS_PAGE and ERROR_BAD_HTML are kept.
         */
        public final void onError(String url, int code) {
            // Both cases store the url the same way; this path neither removes a dialog nor calls
            // showTrackInfo.
            switch (code) {
            case MetadataLoadTask.ERROR_NO_STATUS_PAGE:
                // A later url with either code overwrites the earlier one; nothing is appended.
                this.outer.lastBadStreamUrl = url;
                break;

            case MetadataLoadTask.ERROR_BAD_HTML:
                this.outer.lastBadStreamUrl = url;
                break;
            }
        }
    }
