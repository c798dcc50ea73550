/*
 * Runs on the main looper and turns each message from a worker thread into one TaskCallback call,
 * chosen by what. Download messages carry a Bundle holding "uniqueId" plus one value. Unzip
 * messages 6 to 8 carry their value directly in obj. Message 5 without a Bundle means unzip
 * started, and with one it carries a download status. Setting manager to null detaches the
 * handler.
 */
package rock.paper.scissors.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

/**
 * The main-looper handler through which download and unzip threads reach the manager.
 */
public final class UiHandler extends Handler {
    public static final int ERROR = 0;
    public static final int PROGRESS = 2;
    public static final int SPEED = 3;
    public static final int STATUS = 5;
    public static final int UNZIP_PROGRESS = 6;
    public static final int UNZIP_DONE = 7;
    public static final int UNZIP_FAILED = 8;

    /** Null once detached: later messages are dropped. */
    public TaskCallback manager;

    public UiHandler(TaskCallback manager) {
        super(Looper.getMainLooper());
        this.manager = manager;
    }

    /**
     * Takes a Message from the platform pool instead of allocating one, and sets only what and
     * obj.
     */
    public static Message obtain(int what, Object obj) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        return message;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Reads the field once, so the null check and the calls below use the same reference.
        TaskCallback manager = this.manager;
        if (manager == null) {
            return;
        }
        // A non-Bundle obj leaves bundle null, and the ERROR, PROGRESS and SPEED cases then throw
        // NullPointerException. Senders of those codes must attach a Bundle.
        Bundle bundle = msg.obj instanceof Bundle ? (Bundle) msg.obj : null;
        String uniqueId = bundle == null ? null : bundle.getString("uniqueId");
        switch (msg.what) {
            case ERROR:
                manager.handleError((Throwable) bundle.getSerializable("error"));
                break;
            case PROGRESS:
                manager.onDownloadProgress(uniqueId, bundle.getFloat("progress"));
                break;
            case SPEED:
                manager.onDownloadSpeed(uniqueId, bundle.getLong("speed"));
                break;
            case STATUS:
                if (bundle == null) {
                    manager.onUnzipStarted();
                } else {
                    // The status travels as an ordinal that indexes DownloadStatus.values(), so
                    // sender and receiver must share the same enum order.
                    manager.onDownloadStatus(uniqueId, DownloadStatus.values()[bundle.getInt("downloadStatus")]);
                }
                break;
            case UNZIP_PROGRESS:
                // obj must be an Integer here, as UnzipThread sends; the cast unboxes it.
                manager.onUnzipProgress((Integer) msg.obj);
                break;
            case UNZIP_DONE:
                manager.onUnzipCompleted((List<String>) msg.obj);
                break;
            case UNZIP_FAILED:
                manager.onUnzipFailed((Throwable) msg.obj);
                break;
            default:
                break;
        }
    }
}
