/*
 * Runnable that adds one Log to the reporter's producer client on whichever executor runs it.
 */
package rock.paper.scissors.download;

import com.aliyun.sls.android.producer.Log;

public final class LogFlushTask implements Runnable{
    public final DownloadLogReporter client;
    public final Log log;
    public final boolean flush;

    public LogFlushTask(DownloadLogReporter loghubClient, Log data) {
        client = loghubClient;
        log = data;
        flush = false;
    }

    @Override
    public final void run() {
        // The constructor always sets flush to false, so this passes 0.
        client.getClient().addLog(log, flush ? 1 : 0);
    }
}
