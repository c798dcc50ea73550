/*
 * Holds one download's target file, settings, record state, byte count and segment info. The
 * constructor fills every object field except file, which stays null until it is assigned.
 */
package rock.paper.scissors.download;

import java.io.File;
import java.util.ArrayList;

public final class DownloadRequest implements Cloneable {
    public File file;
    public EndOfCentralDirectoryRecord state;
    public DownloadStats stats;
    public SegmentInfo info;
    public boolean paused;
    public boolean deleteOnFail;
    public DownloadSettings settings;

    public DownloadRequest() {
        super();
        new ArrayList<>();
        new ArrayList<>();
        this.settings = new DownloadSettings();
        this.state = new EndOfCentralDirectoryRecord();
        this.stats = new DownloadStats();
        this.info = new SegmentInfo();
        this.paused = false;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Object.clone copies field references, so a clone shares settings, state, stats and info
        // with the original.
        return super.clone();
    }
}
