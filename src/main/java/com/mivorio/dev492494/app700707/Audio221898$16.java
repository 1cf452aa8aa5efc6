/*
 * Listener for an ItemRequest about one item. On success it passes the item and the result to the
 * held audio object's showTrackInfo, and on error it may store the message on that object.
 */
package com.mivorio.dev492494.app700707;

final class Audio221898$16 implements ItemRequest.ResultListener {
    final Audio221899 audio;
    final AudioItem item;

    Audio221898$16(Audio221899 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult itemResult) {
        audio.showTrackInfo(item, itemResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error types -3 and -1 keep the message. Other types leave lastErrorHtml unchanged.
        switch (code) {
            case -3:
            case -1: {
                audio.lastErrorHtml = message;
                break;
            }
            default: {
                break;
            }
        }
    }
}
