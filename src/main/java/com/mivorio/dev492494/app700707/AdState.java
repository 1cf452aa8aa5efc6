package com.mivorio.dev492494.app700707;

/**
 * States of an interstitial ad, as InterstitialHelperBase.getAdState() reports them.
 */
public final class AdState {
    /** Nothing loaded or showing. */
    public static final int IDLE = 0;
    /** An ad is loaded and can be shown. */
    public static final int READY = 1;
    /** Loading or showing the ad failed. */
    public static final int FAILED = 2;
    /** The shown ad is being closed. */
    public static final int CLOSING = 3;

    /**
     * The states are plain int constants compared with ==, so no instance is ever made.
     */
    private AdState() {
    }
}
