/*
 * Lifecycle states a download can be in, with UNKNOWN as the last.
 */
package rock.paper.scissors.download;

public enum DownloadStatus {
    COMPLETED,
    CANCELLED,
    PAUSED,
    AUTOPAUSED,
    WAITINGWIFI,
    DOWNLOADING,
    QUEUED,
    UNKNOWN
}
