/*
 * Downloads one byte range of a file over HTTP and writes it into the target file. Progress,
 * status changes and errors are reported through tasks posted to a shared executor. run opens a
 * ranged connection through its own ConnectionPool and branches on the response code. It copies
 * the body in 4 KB reads, and its finally block closes every resource and settles the block as
 * COMPLETED, PAUSED or AUTOPAUSED. paused is volatile so another thread can set it; both copy
 * loops check it before each write, so a pause takes effect after at most one more read.
 */
package rock.paper.scissors.download;

import com.single.mod.lib.ndownload.DownloadTask;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * @Description 下载线程
 */
public final class DownloadThread implements Runnable {

    /**
     * Supplies the URL, target path, file name and extras map; run creates the extras map if it is
     * null.
     */
    public final TaskRequest request;

    /**
     * Built in the constructor, so each download thread opens connections through its own pool.
     */
    public final ConnectionPool connectionPool;

    public final DownloadTask task;

    /**
     * filePath and the file name are joined with no separator added, so filePath must already end
     * in one.
     */
    public final File blockFile;

    /**
     * Both bounds go unchanged to openConnection; the logs print the range as [rangeStart,
     * rangeEnd).
     */
    public final long rangeEnd;
    public final long rangeStart;
    public final int threadIndex;
    public final int blockIndex;


    /**
     * Starts at 0, so the first 206 read always posts progress: currentTimeMillis minus 0 is far
     * above 100.
     */
    public long lastNotifyTime;

    public final ExecutorService executor;

    public volatile boolean paused = false;

    /**
     * Read only in run's finally block to choose the AUTOPAUSED path over COMPLETED or PAUSED.
     */
    public boolean hasError = false;

    /**
     * Handed to postError; it stays null after a 404 or a null connection, so the error task can
     * receive null.
     */
    public Exception lastException = null;

    /**
     * Holds the last status dispatched; it starts null, so the first setStatus call always posts
     * an update.
     */
    public DownloadStatus status;

    public DownloadThread(TaskRequest request,
                          int threadIndex, int blockIndex,
                          long rangeStart, long rangeEnd,
                          ExecutorService executor,
                          DownloadTask task) {
        this.request = request;
        this.task = task;

        this.executor = executor;
        this.threadIndex = threadIndex;
        this.blockIndex = blockIndex;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;

        this.connectionPool = new ConnectionPool(3);

        this.blockFile = new File(request.filePath + request.getFileName());
    }

    /**
     * The error task runs on the executor, not on this download thread.
     */
    public final void postError(int block, Exception exception) {
        executor.execute(new ErrorDispatchTask(this, block, exception));
    }


    /**
     * Each resource is closed in its own try, so one failing close does not skip the rest. Any
     * argument may be null because run can fail before opening it.
     */
    public final void closeQuietly(BufferedInputStream inputStream,
                                   BufferedOutputStream outputStream,
                                   HttpURLConnection connection,
                                   RandomAccessFile randomAccessFile) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ClassHandler.log(request, "thread " + threadIndex + " block " + blockIndex + " close stream");

    }


    /**
     * Dispatches only when the status changes, so the per-chunk DOWNLOADING calls post a single
     * update. Every call passes blockIndex as block.
     */
    public final void setStatus(int block, DownloadStatus status) {
        if (this.status != status) {
            this.status = status;
            executor.execute(new BlockStatusUpdater(this, block, status));
        }
    }

    @Override
    public final void run() {
        try {
            // setPriority can throw a SecurityException; catching it lets the download go on at
            // normal priority.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BufferedInputStream inputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        HttpURLConnection connection = null;
        RandomAccessFile randomAccessFile = null;
        String errorMessage = "";

        int responseCode;

        ClassHandler.log(request, "thread " + threadIndex + " block " + blockIndex + " [" + rangeStart + ", " + rangeEnd + ")  download is started");
        try {
            String url = request.getRedirectedUrl();
            if (request.extras == null) {
                request.extras = new HashMap<>();
            }
            // A null result is handled by the else branch further down, which reports code 11.
            connection = connectionPool.openConnection(url, rangeStart, rangeEnd);

            if (connection != null) {

                responseCode = connection.getResponseCode();

                switch (responseCode) {
                    case 404:
                        hasError = true;
                        ClassHandler.log(request, "thread " + threadIndex + " block " + blockIndex + " not found error");
                        // A 404 reaches the task twice: here with code 2, and again through
                        // postError in the finally block, because hasError is true.
                        task.onError(threadIndex, blockIndex, 2, null);
                        break;
                    case 200:
                        inputStream = new BufferedInputStream(connection.getInputStream());
                        // A 200 carries the whole file, so it replaces whatever the target holds.
                        // blockFile points to this same path.
                        bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(request.filePath + request.getFileName(), false));
                        byte[] buffer = new byte[1024 * 4];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            //检测用户是否暂停了下载,如果是，则退出下载
                            if (paused) {
                                setStatus(blockIndex, DownloadStatus.PAUSED);
                                break;
                            }
                            bufferedOutputStream.write(buffer, 0, len);
                            // Unlike the 206 branch, progress here is posted once per read with no
                            // 100 ms throttle.
                            executor.execute(new BlockProgressTask(this, blockIndex, len));
                            setStatus(blockIndex, DownloadStatus.DOWNLOADING);
                        }
                        // Also reached after a pause break, so every byte written before the pause
                        // reaches the file.
                        bufferedOutputStream.flush();
                        break;
                    case 206:
                        // Opening in "rw" mode creates the file if it is missing. Seeking to
                        // rangeStart lets each block write its own region of the shared file
                        // through a separate handle.
                        randomAccessFile = new RandomAccessFile(blockFile, "rw");
                        randomAccessFile.seek(rangeStart);
                        inputStream = new BufferedInputStream(connection.getInputStream());
                        byte[] bytes = new byte[1024 * 4];
                        int n;
                        // Counts bytes written since the last progress task. For example, three
                        // 4096-byte reads within 100 ms accumulate to 12288, which is then posted
                        // as one task.
                        long increase = 0;
                        while ((n = inputStream.read(bytes)) != -1) {
                            if (paused) {
                                setStatus(blockIndex, DownloadStatus.PAUSED);
                                break;
                            }
                            randomAccessFile.write(bytes, 0, n);
                            increase += n;
                            //每100ms更新一次进度
                            if ((System.currentTimeMillis() - lastNotifyTime) > 100) {
                                // lastNotifyTime is an instance field, so the throttle applies per
                                // block thread, not across the whole download.
                                executor.execute(new BlockProgressTask(this, blockIndex, increase));
                                lastNotifyTime = System.currentTimeMillis();
                                increase = 0;
                            }
                            setStatus(blockIndex, DownloadStatus.DOWNLOADING);
                        }
                        // Posts the bytes counted since the last progress task so the block total
                        // includes the tail. This is skipped after a pause.
                        if (!paused) {
                            if (increase != 0) {
                                executor.execute(new BlockProgressTask(this, blockIndex, increase));
                            }
                        }
                        break;
                    case 403:
                        // A 403 or any other 4xx/5xx sets paused and clears hasError. The finally
                        // block then reports PAUSED and posts no async error, and the task
                        // gets only codes 15 or 11 here.
                        paused = true;
                        hasError = false;
                        ClassHandler.log(request, "thread " + threadIndex + " block " + blockIndex + " resource forbidden error");
                        ResponseCodeException forbiddenException = new ResponseCodeException(String.valueOf(responseCode));
                        lastException = forbiddenException;
                        task.onError(threadIndex, blockIndex, 15, forbiddenException);
                        break;
                    default:
                        // Codes outside 400–599, such as an unfollowed 3xx, carry no data: they
                        // fail like a thrown exception, so the block is retried, not completed.
                        if (400 <= responseCode && responseCode <= 599) {
                            paused = true;
                            hasError = false;
                            ClassHandler.log(request, "thread " + threadIndex + " block " + blockIndex + " encounter " + responseCode + " error");
                            ResponseCodeException responseException = new ResponseCodeException(String.valueOf(responseCode));
                            lastException = responseException;
                            task.onError(threadIndex, blockIndex, 11, responseException);
                        } else {
                            // hasError set here sends the block through the AUTOPAUSED path in the
                            // finally block with this exception.
                            hasError = true;
                            lastException = new ResponseCodeException(String.valueOf(responseCode));
                        }
                        break;
                }
            } else {
                // A null connection also reports code 11 directly and is then posted again as an
                // asynchronous error from the finally block.
                hasError = true;
                task.onError(threadIndex, blockIndex, 11, null);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            lastException = exception;
            hasError = true;
            // Used only by the error log in the finally block.
            errorMessage = exception.getLocalizedMessage();
        } finally {
            // Resources are released before any final status is dispatched, so listeners never see
            // COMPLETED while the file handle is still open.
            closeQuietly(inputStream, bufferedOutputStream, connection, randomAccessFile);
            // Set by a 404, a null connection, a code without data or a thrown exception. Only
            // this path marks the block AUTOPAUSED and dispatches an error asynchronously. A 404
            // also reaches task.onError directly.
            if (hasError) {
                setStatus(blockIndex, DownloadStatus.AUTOPAUSED);
                postError(blockIndex, lastException);
                ClassHandler.log(request, "thread " + threadIndex + " block " + blockIndex + " dispatch error -> " + errorMessage);
            } else {
                // Reached after a 200 or 206 body ends normally. It is also reached after a 403 or
                // 4xx/5xx code, but those set paused, so they land in the PAUSED branch.
                if (!paused) {
                    setStatus(blockIndex, DownloadStatus.COMPLETED);
                    ClassHandler.log(request, "thread " + threadIndex + " block " + blockIndex + " [" + rangeStart + ", " + rangeEnd + ") download complete");
                } else {
                    setStatus(blockIndex, DownloadStatus.PAUSED);
                    ClassHandler.log(request, "thread " + threadIndex + " block " + blockIndex + " [" + rangeStart + ", " + rangeEnd + ") download paused");
                }

            }
        }
    }
}
