package com.mivorio.dev492494.app700707;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {}

    /**
     * The player type saved in the default shared preferences (by its name); STREAM when none is
     * saved or the saved name is unknown.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            // valueOf throws IllegalArgumentException for a name no PlayerType constant has. That
            // falls back to STREAM.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
