package net.mivorio.dev260045.app790958;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTCAST status page (/7.html) of a live stream's server and parses it. Executed
 * with the stream URL. The listener hears, on the UI thread, onError when the lookup failed and
 * then always onResult: the status, or ShoutcastInfo.empty() when there is none.
 * Error codes: -1 the page is not a status page, -2 the server could not be reached or read,
 * -3 the server answered with an HTTP error.
 */
final class StreamInfoTask2 extends TrackInfoTask<String, ShoutcastInfo> {
    private static final int ERROR_BAD_PAGE = -1;
    private static final int ERROR_IO = -2;
    private static final int ERROR_HTTP = -3;

    interface ResultListener {
        /** The status of the stream's server; ShoutcastInfo.empty() when there is none. */
        void onResult(ShoutcastInfo info);

        /** Called before onResult when the lookup failed; html is the stream URL looked up. */
        void onError(String html, int code);
    }

    private final ResultListener listener;
    private String url;
    private int error;

    StreamInfoTask2(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // SHOUTCAST servers send the audio stream instead of the page unless a browser asks.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return ShoutcastInfo.empty();
            }
            ShoutcastInfo info = ShoutcastInfoFinder.getShoutcastInfo(read(connection.getInputStream()));
            if (info == null) {
                error = ERROR_BAD_PAGE;
                return ShoutcastInfo.empty();
            }
            return info;
        } catch (IOException e) {
            error = ERROR_IO;
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onResult(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
