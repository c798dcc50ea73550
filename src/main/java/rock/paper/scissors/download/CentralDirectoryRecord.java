package rock.paper.scissors.download;

/**
 * Where a record starts in its file.
 */
public final class CentralDirectoryRecord {
    public long offset;
}
