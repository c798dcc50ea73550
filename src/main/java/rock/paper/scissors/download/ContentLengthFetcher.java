/*
 * Probes the pack's URL for its size and range support before any block is fetched, stores both on
 * the task's entry, and saves it. A final URL that differs after redirects is kept in the
 * request's extras. On an I/O failure it retries through AutoStartTask after a delay, up to
 * MAX_RETRIES times, and then stops the task with a network error.
 */
package rock.paper.scissors.download;

import com.single.mod.lib.ndownload.DownloadEntry;
import com.single.mod.lib.ndownload.DownloadTask;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Asks the server for the pack's length with a one-byte range: 206 means ranges are supported,
 * 200 means the file can only come whole. Then the task starts.
 */
public final class ContentLengthFetcher implements Runnable {
    public final TaskRequest request;
    public final DownloadTask task;

    public ContentLengthFetcher(TaskRequest request, DownloadTask task) {
        this.request = request;
        this.task = task;
    }

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        try {
            connection = request.connectionPool.openConnection(request.url, 0L, 1L);
            int responseCode = connection.getResponseCode();
            String finalUrl = connection.getURL().toString();
            if (!finalUrl.equals(request.url)) {
                request.extras.put("download_redirected_url", finalUrl);
            }
            DownloadEntry entry = task.entry;
            if (responseCode == 206) {
                String contentRange = connection.getHeaderField("Content-Range");
                // The total follows the last slash of Content-Range, e.g. "bytes 0-0/52428800"
                // gives 52428800.
                entry.contentLength = Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1).trim());
                entry.isRangeSupported = true;
            } else if (responseCode == 200) {
                // Without a Content-Length header this is -1.
                entry.contentLength = connection.getContentLengthLong();
                entry.isRangeSupported = false;
            } else {
                // Any other status ends the task at once, with no retry.
                int code = responseCode == 404 ? 2 : responseCode == 403 ? 15 : 11;
                task.notifyState(code, new ResponseCodeException(String.valueOf(responseCode)));
                return;
            }
            ClassHandler.log(request, "content length " + entry.contentLength + ", ranges " + entry.isRangeSupported);
            task.retryCount = 0;
            task.saveEntry(entry);
            // Starts the blocks only if the task is meant to be downloading and has not failed in
            // the meantime.
            if (task.status == DownloadStatus.DOWNLOADING && !task.cancelled) {
                task.startTask();
            }
        } catch (IOException e) {
            // retryCount counts only probe attempts and was reset on the last success.
            if (task.retryCount < DownloadTask.MAX_RETRIES) {
                task.retryCount++;
                task.setRetrying(true);
                DownloadTask.RETRY_TIMER.schedule(new AutoStartTask(task, 0), DownloadTask.RETRY_DELAY);
            } else {
                task.notifyState(DownloadTask.ERROR_NETWORK, e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
