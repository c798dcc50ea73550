/*
 * Records a status change for one block of a download thread as a Runnable. It writes the status
 * into the task's per-thread array and, on completion, marks the block finished in the entry. It
 * then logs the statuses and notifies the task's listener.
 */
package rock.paper.scissors.download;

import com.single.mod.lib.ndownload.DownloadEntry;
import com.single.mod.lib.ndownload.DownloadTask;

import java.util.Arrays;

public final class BlockStatusUpdater implements Runnable {

    public final DownloadThread thread;
    public final int blockIndex;
    public final DownloadStatus status;

    public BlockStatusUpdater(DownloadThread thread, int blockIndex, DownloadStatus status) {
        this.thread = thread;
        this.blockIndex = blockIndex;
        this.status = status;
    }

    @Override
    public final void run() {
        int threadIndex = thread.threadIndex;
        ClassHandler.log(thread.request, "thread " + threadIndex + " block " + blockIndex + " status changed to " + status);

        DownloadTask task = thread.task;

        task.threadStatuses[threadIndex] = status;

        if (status == DownloadStatus.COMPLETED) {
            DownloadEntry entry = task.entry;
            entry.blockCompletions.put(blockIndex, true);
            if (task.allBlocksDone(entry)) {
                if (task.threads.length > 1) {
                    task.startRemaining();
                }
            } else {
                // A completed block whose siblings are unfinished stops here, so completion is
                // announced only once all blocks are done; other statuses always reach the notify
                // below.
                return;
            }
        }
        ClassHandler.log(task.request, Arrays.toString(task.threadStatuses));
        task.notifyListener(null);
    }
}
