/*
 * Runnable that reports a download's progress to the UI handler as a PROGRESS message carrying the
 * request's uniqueId and the progress value.
 */
package rock.paper.scissors.download;

import android.os.Bundle;
import com.single.mod.lib.ndownload.DownloadTask;

public final class ProgressNotifier implements Runnable {
    public final float progress;
    public final DownloadTask download;
    public final int statusCode;

    public ProgressNotifier(DownloadTask task, float progress, int statusCode) {
        this.statusCode = statusCode;
        this.download = task;
        this.progress = progress;
    }

    @Override
    public final void run() {
        switch (statusCode) {
            // Code 0 posts nothing; any other code sends the message.
            case 0:
                break;
            default: {
                String uniqueId = download.request.uniqueId;
                Bundle bundle = new Bundle();
                bundle.putString("uniqueId", uniqueId);
                bundle.putFloat("progress", progress);
                // sendMessage queues the message for the handler's own thread rather than running
                // it inside this runnable.
                download.handler.sendMessage(UiHandler.obtain(UiHandler.PROGRESS, bundle));
                break;
            }
        }
    }
}
