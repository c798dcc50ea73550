/*
 * Builds analytics logs, each tagged with an event name and one detail field, and hands every log
 * to a single background thread as a LogFlushTask. Sending therefore never blocks the caller, and
 * logs leave in the order they were sent.
 */
package rock.paper.scissors.download;

import com.aliyun.sls.android.producer.Log;
import com.aliyun.sls.android.producer.LogProducerClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the screen's events to the analytics client, off the main thread.
 */
public final class DownloadLogReporter {
    public final LogProducerClient client = new LogProducerClient();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Every log starts with its event field, and callers add the rest.
     */
    public final Log createLog(String event) {
        Log log = new Log();
        log.putContent("event", event);
        return log;
    }

    public final void send(Log log) {
        executor.execute(new LogFlushTask(this, log));
    }

    public final void reportPopupType(String popupType) {
        Log log = createLog("popup");
        log.putContent("popup_type", popupType);
        send(log);
    }

    /**
     * A button the user pressed, by its label.
     */
    public final void log(String button) {
        Log log = createLog("button_click");
        log.putContent("button", button);
        send(log);
    }

    public final LogProducerClient getClient() {
        return client;
    }
}
