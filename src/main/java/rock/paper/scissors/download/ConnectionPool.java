/*
 * Opens an HTTP GET for a byte range with 15-second connect and read timeouts. It follows 3xx
 * redirects by hand, resolving each Location against the current URL.
 */
package rock.paper.scissors.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the GET for the byte range [start, end), following up to maxRedirects redirects itself
 * (HttpURLConnection alone won't cross from http to https).
 */
public final class ConnectionPool {
    public final int maxRedirects;

    public ConnectionPool(int maxRedirects) {
        this.maxRedirects = maxRedirects;
    }

    public final HttpURLConnection openConnection(String url, long start, long end) throws IOException {
        URL target = new URL(url);
        for (int hop = 0; ; hop++) {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // end is exclusive: start 0 and end 1 sends bytes=0-0, a single byte; when end is not
            // above start, everything from start is asked for.
            connection.setRequestProperty("Range", end > start ? "bytes=" + start + "-" + (end - 1) : "bytes=" + start + "-");
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Hands back the response once it is not a redirect, has no Location, or maxRedirects
            // hops have been made.
            if (code < 300 || code > 399 || location == null || hop >= maxRedirects) {
                return connection;
            }
            connection.disconnect();
            target = new URL(target, location);
        }
    }
}
