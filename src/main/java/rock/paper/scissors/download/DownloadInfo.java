/*
 * Mutable record of one download's settings and progress, held in public fields that other code
 * reads and writes directly. Two records are equal exactly when their url strings are equal, and
 * hashCode follows the same url.
 */
package rock.paper.scissors.download;

import java.util.List;

public abstract class DownloadInfo extends BaseRecord {
    public String url;
    public int threadCount;
    public boolean completed;
    public boolean resumable;
    public long totalBytes;
    public long downloadedBytes = 0L;
    public boolean stopped;
    public int retryCount;
    public long startTime = 0L;
    public long lastProgressTime = 0L;
    public List parts;
    public int priority = 1;
    public boolean initialized;

    public DownloadStatus state;
    public AesExtraDataRecord callback;
    public byte[] buffer;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof DownloadInfo)) return false;
        // Throws NullPointerException if this record's url is null; a null url on the other record
        // simply compares unequal.
        return url.equals(((DownloadInfo) obj).url);
    }

    @Override
    public int hashCode() {
        // Matches equals: records with the same url hash alike.
        return url == null ? 0 : url.hashCode();
    }
}
