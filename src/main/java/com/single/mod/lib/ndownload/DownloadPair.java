package com.single.mod.lib.ndownload;

/**
 * Two values kept together; a block's range is stored as its start and end.
 */
public final class DownloadPair<A, B> {
    public final A first;
    public final B second;

    public DownloadPair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
