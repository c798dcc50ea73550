/*
 * Index and byte range of one download segment; downloaded starts at -1.
 */
package rock.paper.scissors.download;

public final class SegmentInfo extends BaseRecord {
    public long downloaded = -1;
    public long startPosition;
    public int index;
    public long endPosition;
}
