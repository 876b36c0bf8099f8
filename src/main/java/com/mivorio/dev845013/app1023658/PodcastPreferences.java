/*
 * Gives the player type; the context is ignored, the answer is always STREAM, and the class cannot
 * be instantiated.
 */
package com.mivorio.dev845013.app1023658;

import android.content.Context;

/**
 * The user's player settings. The app offers one way of playing, so the player type is STREAM.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
