package rock.paper.scissors.download;

import com.single.mod.lib.ndownload.DownloadTask;

/**
 * A thread's failure, handled on the callback executor: the block is retried a few times through
 * AutoStartTask, then the failure goes to the screen.
 */
public final class ErrorDispatchTask implements Runnable {
    public final DownloadThread thread;
    public final int blockIndex;
    public final Exception error;

    public ErrorDispatchTask(DownloadThread thread, int blockIndex, Exception error) {
        this.thread = thread;
        this.blockIndex = blockIndex;
        this.error = error;
    }

    @Override
    public final void run() {
        DownloadTask task = thread.task;
        if (task.isStopped()) {
            return;
        }
        task.failureCount++;
        task.blockStates[blockIndex] = 0;
        int threadIndex = thread.threadIndex;
        if (task.threadRetryCounts[threadIndex] < DownloadTask.MAX_RETRIES) {
            task.threadRetryCounts[threadIndex]++;
            task.setRetrying(true);
            DownloadTask.RETRY_TIMER.schedule(new AutoStartTask(task, 1), DownloadTask.RETRY_DELAY);
        } else {
            task.notifyListener(error);
        }
    }
}
