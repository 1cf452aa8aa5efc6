package com.mivorio.dev492494.app700707;

/**
 * How the player gets remote tracks. STREAM plays them straight from their URL.
 */
public enum PlayerType {
    /**
     * The only constant, so every remote track is played from its URL.
     */
    STREAM
}
