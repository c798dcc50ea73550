package rock.paper.scissors.download;

import java.io.File;

/**
 * An archive and the unzip job queued for it. extract and markFailed only record the job; the
 * UnzipThread carries it out.
 */
public final class ZipFileRef {
    public final File file;
    /** Set while the archive is queued or being unzipped. */
    public volatile boolean busy;
    public String targetDir;
    public String name;
    public int priority = Thread.NORM_PRIORITY;
    public boolean failed;

    public ZipFileRef(File file) {
        this.file = file;
    }

    public final void extract(String targetDir, String name, int priority) {
        this.targetDir = targetDir;
        this.name = name;
        this.priority = priority;
        this.failed = false;
    }

    /**
     * The archive has nowhere to go: the thread reports it as failed.
     */
    public final void markFailed(String name) {
        this.name = name;
        this.failed = true;
    }
}
