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
        int i = 0;
        Log data = this.log;
        // This constructor always sets flush to false, so addLog always receives 0.
        i ^= flush ? 1 : 0;
        client.getClient().addLog(data, i);
    }
}
