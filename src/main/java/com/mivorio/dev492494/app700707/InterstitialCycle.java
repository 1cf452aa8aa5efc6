package com.mivorio.dev492494.app700707;

/**
 * Whether an interstitial cycle (an ad shown, then the caller's action once it is gone) is under
 * way in this process. InterstitialHelperBase ends it whenever the pending action has run or the
 * ad could not be shown.
 */
public final class InterstitialCycle {
    /**
     * Process-wide flag, changed only under the class lock since end() is static synchronized.
     */
    private static boolean running = false;

    private InterstitialCycle() {
    }

    /** Ends the current cycle; ending when none runs changes nothing. */
    static synchronized void end() {
        running = false;
    }
}
