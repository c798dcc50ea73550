package rock.paper.scissors.download;

import com.single.mod.lib.ndownload.DownloadTask;
import java.util.TimerTask;

/**
 * The timer fires later than it was scheduled, so each branch re-checks status, cancel and pause
 * first.
 */
public final class AutoStartTask extends TimerTask {
    public final int statusCode;
    public final DownloadTask download;

    public AutoStartTask(DownloadTask task, int statusCode) {
        this.statusCode = statusCode;
        this.download = task;
    }

    @Override
    public final void run() {
        // Code 0 hands the start to the request's executor; any other code calls startTask() on the
        // timer thread.
        switch (statusCode) {
            case 0: {
                // Starts the task on the executor while no content length is known yet.
                if (DownloadStatus.DOWNLOADING == download.status
                        && 0 == download.entry.contentLength
                        && !download.cancelled && !download.paused) {
                    TaskRequest request = download.request;
                    request.executor.execute(new ContentLengthFetcher(request, download));
                }
                break;
            }
            default: {
                if (DownloadStatus.DOWNLOADING == download.status && !download.cancelled
                        && !download.paused) {
                    download.startTask();
                }

                break;
            }
        }
    }
}
