package net.mivorio.dev260045.app790958;

final class Radio230745$15 implements StreamInfoTask2.ResultListener {
    final Radio230745 radio;
    final AudioItem item;

    Radio230745$15(Radio230745 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 update the stream status message. Every other code is dropped.
        if (code != -3 && code != -1) {
            return;
        }
        radio.streamStatusMessage = message;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        Radio230745.access$3100(radio, item, shoutcastinfo);
    }
}
