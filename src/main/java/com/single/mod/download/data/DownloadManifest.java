/*
 * Holds the bundled download config as plain values: a class name and a list of packs, each with
 * the URL it comes from and the file name it is saved under.
 */
package com.single.mod.download.data;

import java.util.List;

/**
 * The bundled download config: the game's activity and the packs to fetch.
 */
public final class DownloadManifest {
    private String className;
    private List<DownloadData> zipList;

    public String getClassName() {
        return className;
    }

    public List<DownloadData> getZipList() {
        return zipList;
    }

    /**
     * One pack to fetch: its source URL and the name its file gets.
     */
    public static final class DownloadData {
        private String downloadUrl;
        private String targetFileName;

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getTargetFileName() {
            return targetFileName;
        }
    }
}
