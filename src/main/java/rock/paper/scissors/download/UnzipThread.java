/*
 * Works in two passes over a snapshot of the task's entries. The first pass opens each archive,
 * adds its uncompressed sizes to a running total, and checks that each target folder has that much
 * usable space. The second pass unzips the archives in order and shares one byte counter, so
 * progress spans all of them. Any throwable in either pass reports failure for the archive being
 * handled at that moment, and no completion message follows.
 */
package rock.paper.scissors.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips each queued archive into its folder, off the main looper, and reports through handler:
 * progress (6), done with the archives' paths (7) or failed (8).
 */
public final class UnzipThread extends Thread {
    public final UnzipTask task;
    public final UiHandler handler;

    public UnzipThread(UnzipTask task) {
        super("unzip");
        this.task = task;
        this.handler = new UiHandler(task.manager);
    }

    @Override
    public final void run() {
        // Takes a copy so that changes to task.entries during the run do not affect it.
        List<UnzipEntry> entries = new ArrayList<>(task.entries);
        ZipFileRef current = null;
        try {
            long total = 0L;
            for (UnzipEntry entry : entries) {
                current = entry.file;
                // An archive marked failed stops the whole run before anything is extracted.
                if (current.failed) {
                    throw new IOException("no target folder for " + current.name);
                }
                try (ZipFile zip = new ZipFile(current.file)) {
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                        // getSize returns -1 when the size is unknown; max turns that into 0, so
                        // such entries add nothing to the estimate.
                        total += Math.max(e.nextElement().getSize(), 0L);
                    }
                }
                File dir = new File(current.targetDir);
                dir.mkdirs();
                // The total is cumulative: with archives of 10 MB then 20 MB, the second archive's
                // folder must have 30 MB usable.
                if (dir.getUsableSpace() < total) {
                    throw new LowMemoryException(total, dir.getUsableSpace());
                }
            }
            List<String> paths = new ArrayList<>();
            // done[0] counts bytes written so far and done[1] holds the first-pass estimate;
            // passing the array lets unzip update the count across archives.
            long[] done = {0L, total};
            for (UnzipEntry entry : entries) {
                current = entry.file;
                setPriority(current.priority);
                unzip(current, done);
                // Busy is cleared only after the archive has been fully extracted.
                current.busy = false;
                paths.add(current.file.getAbsolutePath());
            }
            handler.sendMessage(UiHandler.obtain(UiHandler.UNZIP_DONE, paths));
        } catch (Throwable e) {
            fail(current, e);
        }
    }

    private void unzip(ZipFileRef ref, long[] done) throws IOException {
        File dir = new File(ref.targetDir);
        byte[] buffer = new byte[8192];
        try (ZipFile zip = new ZipFile(ref.file)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry zipEntry = e.nextElement();
                File out = new File(dir, zipEntry.getName());
                if (zipEntry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(zipEntry); OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                        done[0] += n;
                    }
                }
                // Progress is sent once per file, not per buffer: 150 bytes done out of 600 sends
                // 25. An estimate of 0 sends 100, and min caps any overshoot from unknown or
                // understated sizes.
                int percent = done[1] > 0 ? (int) (done[0] * 100 / done[1]) : 100;
                handler.sendMessage(UiHandler.obtain(UiHandler.UNZIP_PROGRESS, Math.min(percent, 100)));
            }
        }
    }

    public final void fail(ZipFileRef ref, Throwable error) {
        if (ref != null) {
            // Clears busy so the archive can be queued again; ref is null when the failure came
            // before the first archive was reached.
            ref.busy = false;
        }
        handler.sendMessage(UiHandler.obtain(UiHandler.UNZIP_FAILED, error));
    }
}
