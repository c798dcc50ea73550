package rock.paper.scissors.download;

import android.os.Bundle;

import com.single.mod.lib.ndownload.DownloadTask;

/**
 * Posts a task's speed, in bytes per millisecond, to its handler as message 3.
 */
public final class SpeedUpdate implements Runnable {
    public final DownloadTask download;
    public final long speed;
    public final int statusCode;

    public SpeedUpdate(DownloadTask task, long speed, int statusCode) {
        this.download = task;
        this.speed = speed;
        this.statusCode = statusCode;
    }

    @Override
    public final void run() {
        // Like ProgressNotifier, code 0 posts nothing.
        if (statusCode != 0) {
            Bundle bundle = new Bundle();
            bundle.putString("uniqueId", download.request.uniqueId);
            bundle.putLong("speed", speed);
            download.handler.sendMessage(UiHandler.obtain(UiHandler.SPEED, bundle));
        }
    }
}
