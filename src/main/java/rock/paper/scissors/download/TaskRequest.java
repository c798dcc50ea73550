package rock.paper.scissors.download;

import java.util.HashMap;
import java.util.concurrent.Executor;

public final class TaskRequest {
    /**
     * Unlike the other strings, url is not final, so it can be reassigned after construction.
     */
    public String url;
    public final String fileName, uniqueId;
    public final Executor executor;
    public final ConnectionPool connectionPool;
    public final String filePath;
    public final UiHandler handler;
    public int threadCount;
    public final NullOutputStream progress;
    /**
     * Raw map: getRedirectedUrl casts the "download_redirected_url" entry to String, so only a
     * String may be stored there.
     */
    public HashMap extras;

    public TaskRequest(String url, String fileName, String filePath, String uniqueId, ConnectionPool connectionPool, UiHandler handler, int threadCount, Executor executor) {
        this.url = url;
        this.fileName = fileName;
        this.uniqueId = uniqueId;
        this.executor = executor;
        this.connectionPool = connectionPool;
        this.filePath = filePath;
        this.handler = handler;
        this.threadCount = threadCount;
        this.progress = new NullOutputStream(0);
        this.extras = new HashMap();

    }

    // Falls back to the original url when no redirect has been recorded.
    public final String getRedirectedUrl() {
        return this.extras.containsKey("download_redirected_url") ? (String)this.extras.get("download_redirected_url") : this.url;
    }

    public final String getFileName() {
        // Never returns null; a missing file name comes back as an empty string.
        return this.fileName == null ? "" : this.fileName;
    }

}
