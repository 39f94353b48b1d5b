package net.mivorio.dev260045.app790958;

import android.text.Html;

/**
 * Reads a SHOUTCAST v1 status page (/7.html). Its body holds seven comma-separated values:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title, which may itself contain commas.
 */
final class ShoutcastInfoFinder {
    private ShoutcastInfoFinder() {
    }

    /** The status the page gives, or null when it is not a status page. */
    static ShoutcastInfo getShoutcastInfo(String html) {
        if (html == null) {
            return null;
        }
        // fromHtml drops the tags and decodes entities such as &amp; in the song title.
        String[] values = Html.fromHtml(html).toString().trim().split(",", 7);
        if (values.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], values[6].trim());
    }
}
