package net.mivorio.dev260045.app790958;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file. A tag the file does not have is null. The retriever has no description
 * tag, so description is left to the caller.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String description;

    /** The tags of the source set on retriever; null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
