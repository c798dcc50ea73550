package rock.paper.scissors.download;

import java.util.ArrayList;

/**
 * The packs waiting to be unzipped, and the thread that unzips them.
 */
public final class UnzipTask {
    public TaskCallback manager;
    public final ArrayList<UnzipEntry> entries = new ArrayList<>();
    /** Set while unzipping; cleared on failure so that a retry can unzip again. */
    public boolean started;
    public UnzipThread thread;
}
