/*
 * Runnable that sends a download's new status to the UI handler as a STATUS message carrying the
 * request's uniqueId.
 */
package rock.paper.scissors.download;

import android.os.Bundle;
import com.single.mod.lib.ndownload.DownloadTask;

public final class StatusNotifier implements Runnable {
    public final DownloadStatus status;
    public final DownloadTask download;

    public StatusNotifier(DownloadTask task, DownloadStatus status) {
        this.download = task;
        this.status = status;
    }

    @Override
    public final void run() {
        String uniqueId = download.request.uniqueId;
        Bundle bundle = new Bundle();
        bundle.putString("uniqueId", uniqueId);
        // The status travels as its enum ordinal, so reordering DownloadStatus constants changes
        // the numbers the receiver gets.
        bundle.putInt("downloadStatus", status.ordinal());
        download.handler.sendMessage(UiHandler.obtain(UiHandler.STATUS, bundle));
    }
}
