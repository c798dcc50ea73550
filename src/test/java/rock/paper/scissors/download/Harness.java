/*
 * Shared helpers for the Robolectric download tests. await pumps the main looper until a condition
 * holds, and randomBytes, zip and gameCdn build seeded packs served by Cdn, a local HTTP server.
 * manifest and manager build a ResourceDownloadManager without an activity. record puts a logging
 * proxy between the manager's handler and the manager, and firstCall searches what it logged. A
 * Cdn binds the fixed port 18080 when it is built, so each test must stop it before the next one
 * starts another.
 */
package rock.paper.scissors.download;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.single.mod.download.data.DownloadManifest;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowLog;

/** Shared test plumbing: waiting on the main looper, a recording CDN, managers. */
final class Harness {
    private Harness() {
    }

    /**
     * The main looper is idled before every check so that messages posted from worker threads are
     * delivered. The check comes before the deadline test, so a condition met on the last pass
     * still returns. After 30 s it throws AssertionError, and the 10 ms sleep lets worker threads
     * progress between passes.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10L);
        }
    }

    static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the content depend only on the size. A test can then
        // call randomBytes(1_500_000) again and compare the result with an unzipped file.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** The manifest JSON for packs {url, targetFolder}. */
    static DownloadManifest manifest(String... urlsAndFolders) {
        StringBuilder json = new StringBuilder("{\"className\":\"game.Activity\",\"zipList\":[");
        // Arguments come in pairs, URL at even indexes and folder at odd ones; an odd count throws
        // ArrayIndexOutOfBoundsException at i + 1. Values go into the JSON unescaped, so
        // manifest("u", "f") parses
        // {"className":"game.Activity","zipList":[{"downloadUrl":"u","targetFileName":"f"}]}.
        for (int i = 0; i < urlsAndFolders.length; i += 2) {
            json.append(i == 0 ? "" : ",").append("{\"downloadUrl\":\"").append(urlsAndFolders[i])
                    .append("\",\"targetFileName\":\"").append(urlsAndFolders[i + 1]).append("\"}");
        }
        return new Gson().fromJson(json.append("]}").toString(), DownloadManifest.class);
    }

    static ResourceDownloadManager manager(DownloadManifest manifest) {
        ResourceDownloadManager manager = new ResourceDownloadManager(RuntimeEnvironment.getApplication());
        // The field is set directly, so the manager uses exactly this manifest.
        manager.manifest = manifest;
        return manager;
    }

    /** Puts a recorder between the manager's handler and the manager: each call as {name, args...}. */
    static List<Object[]> record(ResourceDownloadManager manager) {
        // The list is synchronized because the proxy adds to it on the handler's thread while the
        // test thread reads it.
        List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());
        manager.mainHandler.manager = (TaskCallback) Proxy.newProxyInstance(TaskCallback.class.getClassLoader(),
                new Class[]{TaskCallback.class}, (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    // A proxy receives null args for methods without parameters, so then the
                    // recorded array holds only the name.
                    if (args != null) {
                        Collections.addAll(call, args);
                    }
                    calls.add(call.toArray());
                    // Each call still reaches the real manager, so behaviour is unchanged; any
                    // exception the manager throws arrives wrapped by Method.invoke.
                    return method.invoke(manager, args);
                });
        return calls;
    }

    static Object[] firstCall(List<Object[]> calls, String name) {
        // Iterating a synchronizedList needs a manual lock on the list, or a concurrent add from
        // the proxy can throw ConcurrentModificationException. The method returns the earliest
        // matching call, or null if there is none.
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    return call;
                }
            }
        }
        return null;
    }

    /**
     * Serves the bundled config's two packs on 127.0.0.1:18080 (pack1 holds levels/big.bin, or is
     * no zip at all) after clearing their target folders.
     */
    static Cdn gameCdn(File dir, boolean firstIsZip) throws IOException {
        // This path is relative to the working directory and clears unzip output from earlier
        // runs, so a test can't pass on stale files.
        deleteTree(new File("target/game"));
        File pack1 = new File(dir, "pack1.zip");
        if (firstIsZip) {
            zip(pack1, "levels/big.bin", randomBytes(1_500_000));
        } else {
            // Raw bytes under a .zip name give a download that succeeds but can't be unzipped.
            Files.write(pack1.toPath(), randomBytes(1_500_000));
        }
        zip(new File(dir, "pack2.zip"), "sounds/big.bin", randomBytes(700_000));
        // The constructor starts the server at once.
        return new Cdn(18080, dir);
    }

    static void zip(File file, String entryName, byte[] data) throws IOException {
        // try-with-resources closes the stream, which writes the central directory; without the
        // close the archive can't be read.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entryName));
            out.write(data);
        }
    }

    static void deleteTree(File file) {
        // listFiles returns null for plain files and missing paths, which ends the recursion
        // there; a false result from delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Waits until the analytics stand-in has logged each of the texts (it logs off the main thread). */
    static void awaitLogs(String... texts) throws InterruptedException {
        // The logged text is rebuilt on each pass. Each text only has to appear as a substring
        // somewhere, so neither the order nor the message it lands in is checked.
        await(() -> {
            StringBuilder logged = new StringBuilder();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogProducerClient")) {
                logged.append(item.msg).append('\n');
            }
            for (String text : texts) {
                if (logged.indexOf(text) < 0) {
                    return false;
                }
            }
            return true;
        });
    }

    /** SimpleWebServer on 127.0.0.1 that records each Range header and can send slowly. */
    static class Cdn extends SimpleWebServer {
        /**
         * One element is added per request, and it is null when the request has no Range header.
         * An empty list shows that nothing was fetched.
         */
        final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        /**
         * volatile, because tests change it while server threads read it.
         */
        volatile long delayMs;

        Cdn(int port, File dir) throws IOException {
            super("127.0.0.1", port, dir, true);
            start();
        }

        @Override
        public Response serve(IHTTPSession session) {
            // NanoHTTPD stores header names in lower case, hence "range".
            ranges.add(session.getHeaders().get("range"));
            Response response = super.serve(session);
            // Kept-alive connections would outlive stop() and answer a later test's requests.
            response.closeConnection(true);
            // Responses without a body are left as they are.
            if (delayMs > 0 && response.getData() != null) {
                response.setData(new FilterInputStream(response.getData()) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        try {
                            Thread.sleep(delayMs);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        // Each read sleeps delayMs and returns at most 8192 bytes. With delayMs 20
                        // that caps throughput at about 8192 × 50 = 409,600 bytes/s.
                        return super.read(b, off, Math.min(len, 8192));
                    }
                });
            }
            return response;
        }
    }
}
