package com.mivorio.dev492494.app700707;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static AudioItem pausedItem = null;
    static boolean awaitingPausedItem = false;
    static boolean stateFlag = false;
    private static AudioServiceReceiver stateReceiver = null;

    boolean enabled = true;
    static Context appContext;

    private Runnable pendingAction;

    static void registerStateReceiver(Context context) {
        // Registers at most one receiver per process; a second call is ignored until
        // unregisterStateReceiver clears the field.
        if (stateReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app700707.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver!=null) {
            // Unregistering a receiver the context does not hold throws IllegalArgumentException;
            // the field is cleared anyway so a later register can start fresh.
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent!=null && "com.mivorio.dev492494.app700707.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.mivorio.dev492494.app700707.extra.STATE");
                // valueOf throws if the extra is missing or names no PlayerState, so the broadcast
                // must always carry a valid state name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    case Paused:
                        // Remember the item that was current when playback paused
                        if (awaitingPausedItem) {
                            pausedItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev492494.app700707.extra.CURRENT_ITEM");
                            awaitingPausedItem = false;
                        }
                        break;
                }
            }
        }
    }

    private void runPendingAction() {
        if (pendingAction!=null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * The action is stored before showing so the close and finish callbacks can run it;
     * runPendingAction clears it, so it runs at most once.
     */
    public final boolean showAd(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;
        // With state READY but an activity that cannot show the ad, the action runs and the cycle
        // ends before showIn is attempted; otherwise it waits for the ad to close.
        if (getAdState() == AdState.READY && !canShowIn(activity)) {
            runPendingAction();
            InterstitialCycle.end();
        }

        boolean shown = showIn(activity);

        // When the ad is not shown or has failed, the caller's action still runs at once instead
        // of waiting for a close callback.
        if (!shown || getAdState() == AdState.FAILED) {
            // If the ad was not shown, run the pending action now.
            runPendingAction();
            InterstitialCycle.end();
        }

        return shown;
    }

    /**
     * @return the current state of the interstitial ad
     */
    protected abstract int getAdState();

    /**
     * Report whether the interstitial can be shown in the given activity, without
     * actually showing it.
     * @param activity the activity to be shown in
     * @return whether the interstitial can be shown
     */
    protected abstract boolean canShowIn(Activity activity);

    /**
     * Report whether the interstitial currently has an ad loaded.
     */
    protected abstract boolean isLoaded();

    /**
     * Attempt to show the interstitial in the given activity.
     * @param activity the activity to be shown in
     * @return whether the interstitial was successfully shown
     */
    protected abstract boolean showIn(Activity activity);


    protected void onActivityReady(Activity activity) {
        // default is no-op
    }

    protected final void finishCycle() {
        // Only IDLE or CLOSING runs the action here, but the cycle ends in every state.
        if (getAdState() == AdState.IDLE || getAdState() == AdState.CLOSING) {
            runPendingAction();
        }
        InterstitialCycle.end();
    }

    protected final void onAdClosed() {
        // The action runs only when closing; the cycle ends either way.
        if (getAdState() == AdState.CLOSING) {
            runPendingAction();
        }
        InterstitialCycle.end();
    }

}
