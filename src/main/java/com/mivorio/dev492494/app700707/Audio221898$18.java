/*
 * Runnable that shows dialog 2 for the item without looked-up details. It removes dialog 3, clears
 * the pending task and item, takes title and description from the item, blanks the other fields
 * and resets the scroll.
 */
package com.mivorio.dev492494.app700707;

final class Audio221898$18 implements Runnable {
    final Audio221899 audio;
    final AudioItem item;

    Audio221898$18(Audio221899 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
