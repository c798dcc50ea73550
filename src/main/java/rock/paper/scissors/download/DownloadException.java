/*
 * Unchecked base type for download failures that wraps an underlying exception, with or without a
 * message.
 */
package rock.paper.scissors.download;

public abstract class DownloadException extends RuntimeException {

    public DownloadException(final String msg, final Exception ex) {
        super(msg, ex);
    }

    public DownloadException(final Exception ex) {
        super(ex);
    }
}
