package net.mivorio.dev260045.app790958;

final class Radio230745$17 implements Runnable {
    final Radio230745 radio;
    final AudioItem item;

    Radio230745$17(Radio230745 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio230745.access$5300(radio);
        // Unlike Radio230745$16, access$5500 runs here before the info fields are set. The track
        // fields are always blank.
        Radio230745.access$5500(radio);
        radio.infoStation = item.name;
        radio.infoArtist = "";
        radio.infoTitle = "";
        radio.infoAlbum = "";
        radio.infoComment = "";
        radio.infoUrl = item.url;
        Radio230745.access$5000(radio);
        radio.infoDialogVisible = true;
        radio.showDialog(2);
    }
}
