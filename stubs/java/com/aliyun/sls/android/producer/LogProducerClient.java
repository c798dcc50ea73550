/*
 * Stand-in for the analytics SDK's client (its server can't be had here): addLog writes the
 * log's fields to logcat, tag "LogProducerClient", so a run shows what would be uploaded.
 */
package com.aliyun.sls.android.producer;

public class LogProducerClient {
    public void addLog(Log log, int flush) {
        android.util.Log.i("LogProducerClient", log.getContent() + " flush=" + flush);
    }
}
