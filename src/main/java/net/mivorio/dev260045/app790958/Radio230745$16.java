package net.mivorio.dev260045.app790958;

final class Radio230745$16 implements LoadCallback {
    final Radio230745 radio;
    final AudioItem item;

    Radio230745$16(Radio230745 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio230745.access$5300(radio);
        radio.infoStation = item.name;
        if (trackinfo != null) {
            radio.infoArtist = trackinfo.artist;
            radio.infoTitle = trackinfo.title;
            radio.infoAlbum = trackinfo.album;
        } else {
            radio.infoArtist = "";
            radio.infoTitle = "";
            radio.infoAlbum = "";
        }
        radio.infoComment = "";
        radio.infoUrl = item.url;
        Radio230745.access$5000(radio);
        // The visible flag is set before showDialog(2).
        radio.infoDialogVisible = true;
        Radio230745.access$5500(radio);
        radio.showDialog(2);
    }
}
