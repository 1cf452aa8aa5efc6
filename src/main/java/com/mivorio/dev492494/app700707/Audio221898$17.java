package com.mivorio.dev492494.app700707;

final class Audio221898$17 implements TrackInfoCallback {
    final Audio221898 audio;
    final AudioItem item;

    Audio221898$17(Audio221898 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the collected details.
        audio.removeDialog(3);
        Audio221898.access$5100(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null result still shows the dialog. Blank fields replace the values left from the
        // previously shown track.
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoDetails = info.details;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoDetails = "";
        }
        this.audio.infoExtra = "";
        this.audio.infoDescription = this.item.description;
        Audio221898.access$4900(this.audio);
        // The flag is set before dialog 2 is shown.
        this.audio.trackInfoShown = true;
        Audio221898.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
