/*
 * Downloads one pack as a set of byte blocks and resumes from the row kept in tb_download. The
 * constructor loads that row or inserts a new one. startTask queues startRemaining on
 * callbackExecutor, which splits the file on the first run, marks blocks that are already full,
 * and gives each unfinished idle block a DownloadThread on the request's executor. Errors reach
 * notifyState, which cancels and auto-pauses the task; notifyListener reports completion once
 * allBlocksDone holds. Status notices and saves are queued on the single-thread callbackExecutor,
 * so they run one at a time in order.
 */
package com.single.mod.lib.ndownload;

import android.content.ContentValues;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rock.paper.scissors.download.ClassHandler;
import rock.paper.scissors.download.DownloadEntryDao;
import rock.paper.scissors.download.DownloadStatus;
import rock.paper.scissors.download.DownloadThread;
import rock.paper.scissors.download.ErrorNotifyTask;
import rock.paper.scissors.download.StatusNotifier;
import rock.paper.scissors.download.TaskRequest;
import rock.paper.scissors.download.UiHandler;

/**
 * One pack's download. The file is split into blocks, each fetched by a DownloadThread on the
 * request's executor; bookkeeping and notifications run on the single-thread callbackExecutor.
 */
public final class DownloadTask {
    /**
     * Limit shared by the length probe (retryCount) and by each thread (threadRetryCounts).
     */
    public static final int MAX_RETRIES = 3;
    public static final long RETRY_DELAY = 500L;
    /** Error code of a connection that keeps failing. */
    public static final int ERROR_NETWORK = 1;
    /**
     * Shared by every task; it runs on a daemon thread.
     */
    public static final Timer RETRY_TIMER = new Timer("download-retry", true);

    public final TaskRequest request;
    public final DownloadEntry entry;
    public final UiHandler handler;
    public final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    /**
     * volatile because it is read from other threads, such as ContentLengthFetcher.
     */
    public volatile DownloadStatus status = DownloadStatus.QUEUED;
    public DownloadThread[] threads;
    public DownloadStatus[] threadStatuses;
    public Integer[] threadRetryCounts;
    /** 1 while a thread works on the block, 0 when it may be started. */
    public Integer[] blockStates;
    /**
     * Attempts of the length probe, reset to 0 when the probe succeeds.
     */
    public int retryCount;
    public int failureCount;
    public volatile boolean cancelled;
    public volatile boolean paused;
    public long lastProgressTime;
    public long lastSpeedTime;
    public long bytesSinceLastSpeed;
    private boolean retrying;
    private long periodStart;
    private long lastTick;

    public DownloadTask(TaskRequest request) {
        this.request = request;
        this.handler = request.handler;
        // A stored row means a resumed download; otherwise a new row holding only id and url is
        // inserted.
        DownloadEntry stored = DownloadEntryDao.instance.queryEntry(request.uniqueId);
        if (stored == null) {
            stored = DownloadEntry.obtain(request.uniqueId, request.url);
            ContentValues values = new ContentValues();
            values.put("id", stored.id);
            values.put("url", stored.url);
            DownloadEntryDao.instance.dbHelper.getWritableDatabase().insert("tb_download", null, values);
        }
        this.entry = stored;
        // A new row has blockCount 0, so its arrays are allocated later by splitBlocks.
        if (entry.blockCount > 0 && entry.blockRanges != null) {
            allocateBlocks(entry.blockCount);
        }
    }

    private void allocateBlocks(int count) {
        threads = new DownloadThread[count];
        threadStatuses = new DownloadStatus[count];
        threadRetryCounts = new Integer[count];
        blockStates = new Integer[count];
        // Integer arrays start out as nulls, so they are zeroed before being compared or
        // incremented.
        Arrays.fill(threadRetryCounts, 0);
        Arrays.fill(blockStates, 0);
    }

    public final void setStatus(DownloadStatus status) {
        this.status = status;
    }

    /**
     * Starts, on the callback executor, every block that is neither complete nor running.
     */
    public final void startTask() {
        // Cleared before queueing, so the isStopped check in startRemaining lets the start
        // through.
        paused = false;
        callbackExecutor.execute(this::startRemaining);
    }

    public final void startRemaining() {
        // A pause or error that lands between startTask and this run cancels the start.
        if (isStopped()) {
            return;
        }
        // First run: splitBlocks divides contentLength, so ContentLengthFetcher must have set it
        // already.
        if (entry.blockRanges == null) {
            splitBlocks();
        }
        for (int i = 0; i < entry.blockCount; i++) {
            DownloadPair<Long, Long> range = entry.blockRanges.get(i);
            // A block is complete once its downloaded count reaches its length, e.g. range [0,
            // 500) with 500 bytes done; without range support, blocks are never marked here.
            if (entry.isRangeSupported && blockDownloaded(i) >= range.second - range.first) {
                entry.blockCompletions.put(i, true);
            }
        }
        if (allBlocksDone(entry)) {
            notifyListener(null);
            return;
        }
        long now = System.currentTimeMillis();
        updateElapsedTime(now, true);
        lastSpeedTime = now;
        bytesSinceLastSpeed = 0;
        // filePath is made as a directory; the file itself is filePath followed by getFileName().
        new File(request.filePath).mkdirs();
        for (int i = 0; i < entry.blockCount; i++) {
            // Skips finished blocks and busy ones (state 1), so calling startTask again never
            // starts a second thread on the same block.
            if (Boolean.TRUE.equals(entry.blockCompletions.get(i)) || blockStates[i] != 0) {
                continue;
            }
            DownloadPair<Long, Long> range = entry.blockRanges.get(i);
            long start = range.first;
            if (entry.isRangeSupported) {
                // Resumes after the bytes already written, e.g. range [1000, 2000) with 300 done
                // starts at 1300.
                start += blockDownloaded(i);
            } else {
                // Without ranges the whole file comes again, so what was written is dropped.
                entry.currentLength = 0;
                entry.blockDownloadedRanges.put(i, 0L);
                new File(request.filePath + request.getFileName()).delete();
            }
            // Marked busy before the thread is queued; ErrorDispatchTask sets it back to 0.
            blockStates[i] = 1;
            threadStatuses[i] = DownloadStatus.DOWNLOADING;
            // Block i runs as thread i, so the two indices match; the end is exclusive, as
            // ConnectionPool expects.
            threads[i] = new DownloadThread(request, i, i, start, range.second, callbackExecutor, this);
            request.executor.execute(threads[i]);
        }
    }

    private long blockDownloaded(int block) {
        Long downloaded = entry.blockDownloadedRanges == null ? null : entry.blockDownloadedRanges.get(block);
        return downloaded == null ? 0L : downloaded;
    }

    private void splitBlocks() {
        // Without range support the whole file is one block; a threadCount below 1 also gives one
        // block.
        int count = entry.isRangeSupported ? Math.max(request.threadCount, 1) : 1;
        entry.downloadThreadSize = count;
        entry.blockCount = count;
        // Integer division, with the last block taking the remainder: 1003 bytes in 4 blocks gives
        // 250, 250, 250 and 253.
        entry.blockLength = entry.contentLength / count;
        entry.blockRanges = new HashMap<>();
        entry.blockDownloadedRanges = new HashMap<>();
        entry.blockCompletions = new HashMap<>();
        for (int i = 0; i < count; i++) {
            long start = i * entry.blockLength;
            long end = i == count - 1 ? entry.contentLength : start + entry.blockLength;
            entry.blockRanges.put(i, new DownloadPair<>(start, end));
            entry.blockDownloadedRanges.put(i, 0L);
            entry.blockCompletions.put(i, false);
        }
        allocateBlocks(count);
        // Saved so that a later run reuses the same split.
        saveEntry(entry);
    }

    public final boolean allBlocksDone(DownloadEntry entry) {
        // Before the split nothing counts as done, so zero blocks gives false rather than true.
        if (entry.blockCompletions == null || entry.blockCount == 0) {
            return false;
        }
        for (int i = 0; i < entry.blockCount; i++) {
            if (!Boolean.TRUE.equals(entry.blockCompletions.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * With an error, reports it as a lasting network failure; without one, reports COMPLETED
     * once every block is done.
     */
    public final void notifyListener(Exception error) {
        if (error != null) {
            notifyState(ERROR_NETWORK, error);
            return;
        }
        // Stops completion from being reported twice when several blocks finish.
        if (status == DownloadStatus.COMPLETED || !allBlocksDone(entry)) {
            return;
        }
        setStatus(DownloadStatus.COMPLETED);
        updateElapsedTime(System.currentTimeMillis(), false);
        saveEntry(entry);
        callbackExecutor.execute(new StatusNotifier(this, status));
    }

    public final void onError(int threadIndex, int blockIndex, int code, Exception exception) {
        ClassHandler.log(request, "thread " + threadIndex + " block " + blockIndex + " error " + code);
        notifyState(code, exception);
    }

    /**
     * Stops the task and sends the error to the screen, once per run.
     */
    public final synchronized void notifyState(int code, Exception exception) {
        // Only the first error of a run reaches the screen; synchronized stops two threads from
        // both getting past this flag.
        if (cancelled) {
            return;
        }
        cancelled = true;
        // false gives AUTOPAUSED, which marks a stop caused by an error rather than by the user.
        pause(false);
        callbackExecutor.execute(new ErrorNotifyTask(this, code, exception));
    }

    /**
     * Stops every thread; PAUSED when the user asked for it, AUTOPAUSED after an error.
     */
    public final void pause(boolean byUser) {
        if (status == DownloadStatus.COMPLETED) {
            return;
        }
        paused = true;
        // Read once into a local; slots are null for blocks that were never started.
        DownloadThread[] running = threads;
        if (running != null) {
            for (DownloadThread thread : running) {
                if (thread != null) {
                    // Only a flag is set here; no thread is interrupted.
                    thread.paused = true;
                }
            }
        }
        setStatus(byUser ? DownloadStatus.PAUSED : DownloadStatus.AUTOPAUSED);
        callbackExecutor.execute(new StatusNotifier(this, status));
        // Queued after the status notice, so the save runs after it on the callback thread.
        callbackExecutor.execute(() -> saveEntry(entry));
    }

    public final boolean saveEntry(DownloadEntry entry) {
        try {
            DownloadEntryDao.instance.update(entry);
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds the time since the last call to the entry's elapsed time; a new period starts the
     * count again, so paused time is not counted.
     */
    public final void updateElapsedTime(long now, boolean newPeriod) {
        // A periodStart of 0 means no period has begun yet, so this call only starts one.
        if (newPeriod || periodStart == 0L) {
            periodStart = now;
        } else {
            // Adds only the time since the previous tick: ticks at 1000 and 4000 add 3000 ms and
            // record "1000-4000".
            entry.downloadElapsedTime += now - lastTick;
            entry.lastDownloadPeriod = periodStart + "-" + now;
        }
        lastTick = now;
    }

    public final void setRetrying(boolean retrying) {
        // Logs only on a change, so a run of retries writes a single line.
        if (this.retrying != retrying) {
            this.retrying = retrying;
            ClassHandler.log(request, retrying ? "retrying" : "receiving again");
        }
    }

    public final boolean isStopped() {
        // Only startTask clears paused; nothing in this class clears cancelled once notifyState
        // has set it.
        return paused || cancelled;
    }
}
