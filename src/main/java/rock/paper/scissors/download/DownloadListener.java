package rock.paper.scissors.download;

/**
 * The download events that UiHandler delivers on the main looper.
 */
public interface DownloadListener {
    /** Message 0: a task's error. */
    void handleError(Throwable exception);

    /** Message 2: a task's share done, 0 to 1. */
    void onDownloadProgress(String uniqueId, float progress);

    /** Message 3: a task's speed in bytes per millisecond. */
    void onDownloadSpeed(String uniqueId, long bytesPerMs);

    /** Message 5 with a Bundle: a task's status. */
    void onDownloadStatus(String uniqueId, DownloadStatus status);
}
