package rock.paper.scissors.download;

import com.single.mod.lib.ndownload.DownloadTask;

/**
 * A pack in the manager's set: equal by key, so one key gives one task.
 */
public final class DownloadItem {
    public final String key;
    public final DownloadTask task;
    /** -1 until known. */
    public long size = -1L;
    public float progress;
    /** KB/s. */
    public float speed;

    public DownloadItem(String key, DownloadTask task) {
        this.key = key;
        this.task = task;
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof DownloadItem && key.equals(((DownloadItem) obj).key);
    }

    @Override
    public final int hashCode() {
        return key.hashCode();
    }
}
