/*
 * Callback that fills the held audio object's track-info fields, then removes dialog 3 and shows
 * dialog 2. Title and description always come from the item. A null info blanks artist, album and
 * year, and the shoutcast field is always cleared.
 */
package com.mivorio.dev492494.app700707;

final class Audio221898$17 implements TrackInfoCallback {
    final Audio221899 audio;
    final AudioItem item;

    Audio221898$17(Audio221899 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll position restarts at the top for each newly shown track.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingInfoItem = null;
        this.audio.showDialog(2);
    }
}
