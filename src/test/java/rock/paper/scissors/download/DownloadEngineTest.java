/*
 * Runs the download engine end to end under Robolectric against local HTTP servers. One is a
 * Harness CDN serving a 600000-byte random pack from a temp folder. The others are JDK HttpServer
 * instances that answer with fixed status codes. Each test builds a ResourceDownloadManager from a
 * manifest for one URL, starts it, and polls task state with Harness.await. It then checks the
 * stored file, the ranges the server saw, the DAO row, or the calls recorded from the manager.
 * Servers are collected in servers and stopped after each test. The DAO instance is cleared before
 * each test.
 */
package rock.paper.scissors.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.single.mod.lib.ndownload.DownloadEntry;
import com.single.mod.lib.ndownload.DownloadTask;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<AutoCloseable> servers = new ArrayList<>();
    private File cdnDir;
    private File target;
    /**
     * Split across two threads, 600000 bytes gives the two 300000-byte blocks that the first test
     * asserts.
     */
    private final byte[] pack = Harness.randomBytes(600_000);

    @Before
    public void setUp() throws Exception {
        DownloadEntryDao.instance = null;
        cdnDir = tmp.newFolder("cdn");
        target = tmp.newFolder("target");
        Files.write(new File(cdnDir, "pack.zip").toPath(), pack);
    }

    @After
    public void tearDown() throws Exception {
        for (AutoCloseable server : servers) {
            server.close();
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 makes the system pick a free port, which is released on close. The
        // refused-connection tests rely on nothing listening there until cdn(port) is called.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private Harness.Cdn cdn(int port) throws Exception {
        Harness.Cdn cdn = new Harness.Cdn(port, cdnDir);
        // Registers the stop so tearDown shuts the server even when the test fails.
        servers.add(cdn::stop);
        return cdn;
    }

    /** Answers every request with the code, but the one-byte probe with 206 unless the code is 200. */
    private int fixedCodeServer(int code) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The probe is the one-byte bytes=0-0 request. Answering it with 206 and a
            // Content-Range total sends the fixed code only to the later requests, not the probe.
            // With code 200 nothing is treated as a probe, and every request gets the whole pack.
            boolean probe = code != 200 && "bytes=0-0".equals(exchange.getRequestHeaders().getFirst("Range"));
            byte[] body = probe ? new byte[1] : (code == 200 ? pack : new byte[0]);
            if (probe) {
                exchange.getResponseHeaders().add("Content-Range", "bytes 0-0/" + pack.length);
            }
            // A length of -1 tells HttpServer there is no body; 0 would instead mean chunked.
            exchange.sendResponseHeaders(probe ? 206 : code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.add(() -> server.stop(0));
        return server.getAddress().getPort();
    }

    private ResourceDownloadManager start(String url) {
        ResourceDownloadManager manager = Harness.manager(Harness.manifest(url, target.getPath()));
        manager.prepareDownloads();
        return manager;
    }

    /** Starts a slow download, pauses it after more than the given bytes and waits for both threads to stop. */
    private ResourceDownloadManager pausedAfter(Harness.Cdn cdn, String url, long bytes) throws Exception {
        // The CDN delay slows serving so that the pause lands before the end of the pack.
        cdn.delayMs = 30;
        ResourceDownloadManager manager = start(url);
        manager.startDownloads();
        DownloadTask task = task(manager);
        // Pauses only after more than the given bytes have arrived, then waits until both thread
        // slots report PAUSED before handing the manager back.
        Harness.await(() -> task.entry.currentLength > bytes);
        manager.pauseDownloads();
        Harness.await(() -> task.threadStatuses[0] == DownloadStatus.PAUSED && task.threadStatuses[1] == DownloadStatus.PAUSED);
        return manager;
    }

    private static DownloadTask task(ResourceDownloadManager manager) {
        // Each test queues a single pack, so the first pending item holds its task.
        return ((DownloadItem) manager.pendingTasks.iterator().next()).task;
    }

    private File downloaded() {
        // The pack is stored in target as "pack", without the .zip suffix.
        return new File(target, "pack");
    }

    @Test
    public void rangedPackComesDownInTwoBlocksAndIsStored() throws Exception {
        Harness.Cdn cdn = cdn(freePort());
        ResourceDownloadManager manager = start("http://127.0.0.1:" + cdn.getListeningPort() + "/pack.zip");
        List<Object[]> calls = Harness.record(manager);
        DownloadTask task = task(manager);
        manager.startDownloads();
        Harness.await(() -> task.status == DownloadStatus.COMPLETED && manager.pendingTasks.isEmpty());

        assertArrayEquals(pack, Files.readAllBytes(downloaded().toPath()));
        assertEquals(2, task.threads.length);
        // Expects the probe and then 600000 bytes split in half, 0-299999 and 300000-599999, one
        // range per thread.
        assertTrue(cdn.ranges.contains("bytes=0-0"));
        assertTrue(cdn.ranges.contains("bytes=0-299999"));
        assertTrue(cdn.ranges.contains("bytes=300000-599999"));

        // Looks the row up by the name ClassHandler derives from "pack". It must hold the full
        // length as both total and downloaded, range support, two blocks, 300000 bytes for the
        // second block, and both blocks complete.
        DownloadEntry row = DownloadEntryDao.instance.queryEntry(ClassHandler.deriveName("pack"));
        assertEquals(600_000L, row.contentLength);
        assertEquals(600_000L, row.currentLength);
        assertTrue(row.isRangeSupported);
        assertEquals(2, row.blockRanges.size());
        assertEquals(Long.valueOf(300_000L), row.blockDownloadedRanges.get(1));
        assertEquals(Boolean.TRUE, row.blockCompletions.get(0));
        assertEquals(Boolean.TRUE, row.blockCompletions.get(1));

        // Status 5 COMPLETED emptied the manager's set; progress 2 rose to 1 on the main looper.
        float last = 0;
        // Walks the recorded calls under their lock; each progress value must be no lower than the
        // one before it.
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals("onDownloadProgress")) {
                    assertTrue((Float) call[2] >= last);
                    last = (Float) call[2];
                }
            }
        }
        // The final progress must be exactly 1.0, with zero tolerance.
        assertEquals(1.0F, last, 0.0F);
    }

    @Test
    public void pausedDownloadResumesWithOnlyTheMissingRanges() throws Exception {
        Harness.Cdn cdn = cdn(freePort());
        String url = "http://127.0.0.1:" + cdn.getListeningPort() + "/pack.zip";
        ResourceDownloadManager first = pausedAfter(cdn, url, 100_000);
        DownloadTask task = task(first);
        // Gives the paused manager time to settle before running is checked.
        Thread.sleep(200);
        assertFalse(first.running);
        assertTrue(task.entry.currentLength < pack.length);

        // Clears the recorded ranges and the delay, so only the second manager's requests are
        // counted and they run at full speed.
        cdn.ranges.clear();
        cdn.delayMs = 0;
        ResourceDownloadManager second = start(url);
        DownloadTask resumed = task(second);
        // The DAO was not cleared, so the new manager over the same target already sees stored
        // progress before it starts.
        assertTrue(resumed.entry.currentLength > 0);
        second.startDownloads();
        Harness.await(() -> resumed.status == DownloadStatus.COMPLETED);

        assertArrayEquals(pack, Files.readAllBytes(downloaded().toPath()));
        long requested = 0;
        // Adds up each range's inclusive length: bytes=300000-599999 counts 300000. The total must
        // be under 600000, and the missing probe shows that the resume skipped it.
        for (String range : cdn.ranges) {
            String[] bounds = range.substring("bytes=".length()).split("-");
            requested += Long.parseLong(bounds[1]) - Long.parseLong(bounds[0]) + 1;
        }
        assertFalse(cdn.ranges.contains("bytes=0-0"));
        assertTrue(requested < pack.length);
    }

    @Test
    public void serverWithoutRangesGivesTheWholeFile() throws Exception {
        ResourceDownloadManager manager = start("http://127.0.0.1:" + fixedCodeServer(200) + "/pack.zip");
        DownloadTask task = task(manager);
        manager.startDownloads();
        Harness.await(() -> task.status == DownloadStatus.COMPLETED);

        assertArrayEquals(pack, Files.readAllBytes(downloaded().toPath()));
        // With 200 and the full body for every request, the probe gets no partial answer, so the
        // engine records no range support and uses one thread.
        assertFalse(task.entry.isRangeSupported);
        assertEquals(1, task.threads.length);
    }

    @Test
    public void resumeAnsweredWithTheWholeFileReplacesThePartFile() throws Exception {
        Harness.Cdn cdn = cdn(freePort());
        // Leaves a part file from a paused ranged download; the second manager then talks to a
        // server that answers everything with 200 and the whole pack.
        pausedAfter(cdn, "http://127.0.0.1:" + cdn.getListeningPort() + "/pack.zip", 100_000);
        assertTrue(downloaded().length() > 0);

        ResourceDownloadManager second = start("http://127.0.0.1:" + fixedCodeServer(200) + "/pack.zip");
        DownloadTask resumed = task(second);
        second.startDownloads();
        Harness.await(() -> resumed.status == DownloadStatus.COMPLETED);

        // An exact match means no partial bytes from the first run stayed in front of or inside
        // the new body.
        assertArrayEquals(pack, Files.readAllBytes(downloaded().toPath()));
    }

    @Test
    public void httpErrorsReachHandleErrorWithTheirCodes() throws Exception {
        // Each pair is an HTTP status and the error code expected at handleError: 404 gives 2, 403
        // gives 15 and 503 gives 11.
        int[][] codes = {{404, 2}, {403, 15}, {503, 11}};
        for (int[] code : codes) {
            // Cleared inside the loop, and each code uses its own file name, so every case starts
            // a fresh download.
            DownloadEntryDao.instance = null;
            ResourceDownloadManager manager = start("http://127.0.0.1:" + fixedCodeServer(code[0]) + "/e" + code[0] + ".zip");
            List<Object[]> calls = Harness.record(manager);
            manager.startDownloads();
            Harness.await(() -> Harness.firstCall(calls, "handleError") != null);
            // The element after the method name is the first argument of the call, here the
            // SerializableException.
            SerializableException error = (SerializableException) Harness.firstCall(calls, "handleError")[1];
            assertEquals(code[1], error.errorCode);
            // An HTTP error must also leave the manager stopped.
            assertFalse(manager.running);
        }
    }

    @Test
    public void brokenBlockIsRetriedFromWhereItStopped() throws Exception {
        Harness.Cdn cdn = new Harness.Cdn(freePort(), cdnDir) {
            @Override
            public Response serve(IHTTPSession session) {
                Response response = super.serve(session);
                String range = session.getHeaders().get("range");
                // The first answer for each of the two blocks breaks off after 100000 bytes.
                if (!"bytes=0-0".equals(range) && ranges.size() <= 3) {
                    // Chunked transfer means no fixed length is announced for a body that will be
                    // cut off partway.
                    response.setChunkedTransfer(true);
                    response.setData(new FilterInputStream(response.getData()) {
                        private int left = 100_000;

                        @Override
                        public int read(byte[] b, int off, int len) throws IOException {
                            // Reads are capped so exactly 100000 bytes get through, and every read
                            // after that throws.
                            if (left <= 0) {
                                throw new IOException("broken");
                            }
                            int n = super.read(b, off, Math.min(len, left));
                            left -= n;
                            return n;
                        }
                    });
                }
                return response;
            }
        };
        servers.add(cdn::stop);
        ResourceDownloadManager manager = start("http://127.0.0.1:" + cdn.getListeningPort() + "/pack.zip");
        List<Object[]> calls = Harness.record(manager);
        DownloadTask task = task(manager);
        manager.startDownloads();
        Harness.await(() -> task.status == DownloadStatus.COMPLETED);

        assertArrayEquals(pack, Files.readAllBytes(downloaded().toPath()));
        assertTrue(task.failureCount > 0);
        // Block 0 must be asked for 0-299999 only once, because its retry starts from where it
        // broke. That gives five ranges in all: the probe, two broken first attempts and two
        // retries, with nothing reaching handleError.
        assertEquals(1, Collections.frequency(cdn.ranges, "bytes=0-299999"));
        assertEquals(5, cdn.ranges.size());
        assertNull(Harness.firstCall(calls, "handleError"));
    }

    @Test
    public void partFileGoneFromDiskIsAResourceCheckError() throws Exception {
        Harness.Cdn cdn = cdn(freePort());
        String url = "http://127.0.0.1:" + cdn.getListeningPort() + "/pack.zip";
        pausedAfter(cdn, url, 50_000);
        // The DAO row survives but its part file is gone, and the resume must report code 7, which
        // NetworkTypeMapper puts in type 2.
        assertTrue(downloaded().delete());

        ResourceDownloadManager second = start(url);
        List<Object[]> calls = Harness.record(second);
        second.startDownloads();
        Harness.await(() -> Harness.firstCall(calls, "handleError") != null);
        SerializableException error = (SerializableException) Harness.firstCall(calls, "handleError")[1];
        assertEquals(7, error.errorCode);
        assertEquals(2, NetworkTypeMapper.errorTypes()[error.errorCode]);
    }

    @Test
    public void refusedConnectionIsRetriedUntilTheServerAnswers() throws Exception {
        int port = freePort();
        ResourceDownloadManager manager = start("http://127.0.0.1:" + port + "/pack.zip");
        List<Object[]> calls = Harness.record(manager);
        DownloadTask task = task(manager);
        manager.startDownloads();
        // At least one refused attempt must be counted before a server starts on the same port;
        // later retries must then finish without any error.
        Harness.await(() -> task.retryCount >= 1);
        cdn(port);
        Harness.await(() -> task.status == DownloadStatus.COMPLETED);

        assertArrayEquals(pack, Files.readAllBytes(downloaded().toPath()));
        assertNull(Harness.firstCall(calls, "handleError"));
    }

    @Test
    public void refusedConnectionReachesHandleErrorAfterTheRetries() throws Exception {
        ResourceDownloadManager manager = start("http://127.0.0.1:" + freePort() + "/pack.zip");
        List<Object[]> calls = Harness.record(manager);
        DownloadTask task = task(manager);
        manager.startDownloads();
        Harness.await(() -> Harness.firstCall(calls, "handleError") != null);

        // With nothing ever listening, retryCount must end at exactly MAX_RETRIES and the error
        // must carry ERROR_NETWORK.
        assertEquals(DownloadTask.MAX_RETRIES, task.retryCount);
        SerializableException error = (SerializableException) Harness.firstCall(calls, "handleError")[1];
        assertEquals(DownloadTask.ERROR_NETWORK, error.errorCode);
    }
}
