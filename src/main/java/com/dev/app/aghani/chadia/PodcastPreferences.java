/*
 * Reads PLAYER_TYPE from default preferences, defaulting to STREAM; an unknown stored name makes
 * valueOf throw IllegalArgumentException.
 */
package com.dev.app.aghani.chadia;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Podcast settings kept in the default shared preferences.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());

        return PlayerType.valueOf(name);
    }
}
