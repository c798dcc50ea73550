package rock.paper.scissors.download;

import android.os.Bundle;
import android.os.Handler;

import com.single.mod.lib.ndownload.DownloadTask;

/**
 * Posts the error to the task's handler as message 0. The Bundle carries the uniqueId and a
 * SerializableException.
 */
public final class ErrorNotifyTask implements Runnable{
    public final DownloadTask downloadTask;
    public final int errorCode;
    public final Exception error;

    public ErrorNotifyTask(DownloadTask downloadTask, int errorCode, Exception exception) {
        this.downloadTask = downloadTask;
        this.errorCode = errorCode;
        this.error = exception;
    }

    @Override
    public final void run() {
        DownloadTask downloadTask = this.downloadTask;
        String uniqueId = downloadTask.request.uniqueId;
        // Throws ClassCastException if the task's handler is not a MessageFactory.
        Handler handler = (MessageFactory) downloadTask.handler;
        Bundle bundle = new Bundle();
        bundle.putString("uniqueId", uniqueId);
        bundle.putSerializable("error", new SerializableException(this.errorCode, this.error));
        handler.sendMessage(MessageFactory.obtain(0, bundle));
    }
}
