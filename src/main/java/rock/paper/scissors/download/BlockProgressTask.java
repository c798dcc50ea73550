/*
 * Records one chunk of bytes that a download thread read for one block. It clears the task's retry
 * state, adds the bytes to the block's running total and to the entry's overall length, and posts
 * callbacks through the task's callback executor. A flag-0 progress notice goes out for each chunk
 * while the task is not stopped. The entry is saved, and a flag-1 notice sent, at most every 100
 * ms or once the whole length has arrived. A SpeedUpdate is posted when more than 500 ms have
 * passed since the last one.
 */
package rock.paper.scissors.download;

import com.single.mod.lib.ndownload.DownloadEntry;
import com.single.mod.lib.ndownload.DownloadTask;

import java.util.HashMap;

public final class BlockProgressTask implements Runnable{
    public final DownloadThread thread;
    public final int blockIndex;
    public final long bytesRead;

    public BlockProgressTask(DownloadThread thread, int index, long count) {
        this.thread = thread;
        this.blockIndex = index;
        this.bytesRead = count;
    }

    @Override
    public final void run() {
        DownloadTask downloadTask = thread.task;
        DownloadEntry entry = downloadTask.entry;
        if (entry.blockDownloadedRanges == null) {
            entry.blockDownloadedRanges = new HashMap<Integer, Long>();
        }
        // Data arrived, so the task-wide and per-thread retry counters restart from zero and the
        // task leaves the retrying state.
        downloadTask.retryCount = 0;
        downloadTask.threadRetryCounts[thread.threadIndex] = 0;
        downloadTask.updateElapsedTime(System.currentTimeMillis(), false);
        downloadTask.setRetrying(false);
        HashMap<Integer, Long> ranges = entry.blockDownloadedRanges;
        Integer key = blockIndex;
        // A block with no entry yet counts as 0 bytes, so its first chunk stores just bytesRead.
        long downloaded = ranges.get(key) != null ? entry.blockDownloadedRanges.get(key) : 0;
        entry.blockDownloadedRanges.put(key, downloaded + bytesRead);
        entry.currentLength += bytesRead;
        // Float division, so a contentLength of 0 gives NaN or Infinity here rather than an
        // exception.
        float progress = (float) entry.currentLength / entry.contentLength;
        if (!downloadTask.isStopped()) {
            downloadTask.callbackExecutor.execute(new ProgressNotifier(downloadTask, progress, 0));
        }
        // Persist the entry at most every 100 ms, or once the download is complete.
        if (System.currentTimeMillis() - downloadTask.lastProgressTime > 100 || entry.currentLength == entry.contentLength) {
            // When saving fails, the method returns here, so neither the flag-1 notice nor the
            // speed update is sent for this chunk.
            if (!downloadTask.saveEntry(entry)) {
                return;
            }
            if (!downloadTask.isStopped()) {
                float sum = (float) entry.currentLength / entry.contentLength;
                downloadTask.callbackExecutor.execute(new ProgressNotifier(downloadTask, sum, 1));
                downloadTask.lastProgressTime = System.currentTimeMillis();
            }
        }
        // Report the speed every 500 ms from the bytes gathered since the last report.
        if (!downloadTask.isStopped()) {
            long elapsed = System.currentTimeMillis() - downloadTask.lastSpeedTime;
            long pendingBytes = downloadTask.bytesSinceLastSpeed + bytesRead;
            // Speed is bytes per millisecond over the real gap, this chunk included. For example,
            // 1,000,000 pending bytes over 500 ms give 2000.
            if (elapsed > 500L) {
                downloadTask.lastSpeedTime = System.currentTimeMillis();
                downloadTask.bytesSinceLastSpeed = 0;
                downloadTask.callbackExecutor.execute(new SpeedUpdate(downloadTask, pendingBytes / elapsed, 1));
                return;
            }
            // Under 500 ms, the chunk is only added to the pending count, to be reported with a
            // later chunk.
            downloadTask.bytesSinceLastSpeed = pendingBytes;
        }
    }
}
