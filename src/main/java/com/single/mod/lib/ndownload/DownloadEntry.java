package com.single.mod.lib.ndownload;

import java.util.HashMap;

/**
 * One row of tb_download: what is known of a pack's download and how far each block has come.
 */
public final class DownloadEntry {
    public String id;
    public String url;
    public long contentLength;
    public long currentLength;
    public int downloadThreadSize;
    public boolean isRangeSupported;
    public int blockCount;
    public long blockLength;
    public HashMap<Integer, DownloadPair<Long, Long>> blockRanges;
    public HashMap<Integer, Long> blockDownloadedRanges;
    public HashMap<Integer, Boolean> blockCompletions;
    public long downloadElapsedTime;
    public String lastDownloadPeriod;

    public static DownloadEntry obtain(String id, String url) {
        DownloadEntry entry = new DownloadEntry();
        entry.id = id;
        entry.url = url;
        return entry;
    }
}
