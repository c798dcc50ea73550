/*
 * Passes a download task's error code and exception to that task's UI handler, packed into a
 * Bundle.
 */
package rock.paper.scissors.download;

import android.os.Bundle;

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
        // The uniqueId lets the receiver tell which request failed.
        String uniqueId = downloadTask.request.uniqueId;
        Bundle bundle = new Bundle();
        bundle.putString("uniqueId", uniqueId);
        bundle.putSerializable("error", new SerializableException(this.errorCode, this.error));
        // sendMessage queues the message, so the error is handled on the handler's looper thread.
        downloadTask.handler.sendMessage(UiHandler.obtain(UiHandler.ERROR, bundle));
    }
}
