package net.mivorio.dev260045.app790958;

final class TrackInfoResultListener implements ShoutcastInfoFetcher.ResultListener {

    final Radio230606 owner;
    final AudioItem item;

    TrackInfoResultListener(Radio230606 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(final String errorHtml, final int statusCode) {
        // Only status codes -3 and -1 keep the error HTML on the owner; all other errors are
        // dropped.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastHtml = errorHtml;
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        owner.handleShoutcastInfo(item, shoutcastInfo);
    }
}
