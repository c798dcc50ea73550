package rock.paper.scissors.download;

/**
 * One archive and the folder it unzips into.
 */
public final class UnzipEntry {
    public final ZipFileRef file;
    public final String dirName;
    public final String name;
    public final int priority = Thread.NORM_PRIORITY;

    public UnzipEntry(ZipFileRef file, String dirName) {
        this.file = file;
        this.dirName = dirName;
        this.name = file.file.getName();
    }
}
