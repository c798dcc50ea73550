/*
 * Counts downloaded bytes; the constructor passes null to BaseRecord.
 */
package rock.paper.scissors.download;

public final class DownloadStats extends BaseRecord {
    public long bytesDownloaded;

    protected DownloadStats() {
        super(null);
    }
}
