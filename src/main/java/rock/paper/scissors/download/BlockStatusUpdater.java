package rock.paper.scissors.download;

import com.single.mod.lib.ndownload.DownloadEntry;
import com.single.mod.lib.ndownload.DownloadTask;

import java.util.Arrays;

/**
 * Applies one thread's block status change to the shared task.
 */
public final class BlockStatusUpdater implements Runnable {

    public final DownloadThread downloader;
    public final int blockIndex;
    public final DownloadStatus status;

    public BlockStatusUpdater(DownloadThread downloader, int position, DownloadStatus status) {
        this.downloader = downloader;
        this.blockIndex = position;
        this.status = status;
    }

    @Override
    public final void run() {
        DownloadThread threader = downloader;
        int threadIndex = threader.threadIndex;
        int blockIndex = this.blockIndex;
        DownloadStatus status = this.status;
        ClassHandler.log(threader.info, "thread " + threadIndex + " block " + blockIndex + " status changed to " + status);

        DownloadTask listener = threader.listener;

        // Stored per thread, not per block, so a thread's next block overwrites this entry.
        listener.threadStatuses[threadIndex] = status;

        // A finished block notifies only once all blocks are done; every other status notifies
        // straight away.
        if (status == DownloadStatus.COMPLETED) {
            DownloadEntry entry = listener.entry;
            entry.blockCompletions.put(blockIndex, true);
            boolean allFinished = listener.allBlocksDone(entry);
            if (allFinished) {
                if (listener.threads.length > 1) {
                    listener.startRemaining();
                }
            } else {
                return;
            }
        }
        ClassHandler.log(listener.request, Arrays.toString(listener.threadStatuses));
        listener.notifyListener(null);
    }
}
