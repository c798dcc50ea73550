package rock.paper.scissors.download;

import java.util.List;

/**
 * The unzip events, besides the download events, that UiHandler delivers on the main looper.
 */
public interface TaskCallback extends DownloadListener {
    /** Message 5 with no object. */
    void onUnzipStarted();

    /** Message 6: percent of the bytes unzipped. */
    void onUnzipProgress(int percent);

    /** Message 7: the absolute paths of the unzipped archives. */
    void onUnzipCompleted(List<String> archivePaths);

    /** Message 8. */
    void onUnzipFailed(Throwable error);
}
