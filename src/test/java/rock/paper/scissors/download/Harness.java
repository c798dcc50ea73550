package rock.paper.scissors.download;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.single.mod.download.data.DownloadManifest;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Shared test plumbing: waiting on the main looper, a recording CDN, managers. */
final class Harness {
    private Harness() {
    }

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
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** The manifest JSON for packs {url, targetFolder}. */
    static DownloadManifest manifest(String... urlsAndFolders) {
        StringBuilder json = new StringBuilder("{\"className\":\"game.Activity\",\"zipList\":[");
        for (int i = 0; i < urlsAndFolders.length; i += 2) {
            json.append(i == 0 ? "" : ",").append("{\"downloadUrl\":\"").append(urlsAndFolders[i])
                    .append("\",\"targetFileName\":\"").append(urlsAndFolders[i + 1]).append("\"}");
        }
        return new Gson().fromJson(json.append("]}").toString(), DownloadManifest.class);
    }

    static ResourceDownloadManager manager(DownloadManifest manifest) {
        ResourceDownloadManager manager = new ResourceDownloadManager(RuntimeEnvironment.getApplication());
        manager.manifest = manifest;
        return manager;
    }

    /** Puts a recorder between the manager's handler and the manager: each call as {name, args...}. */
    static List<Object[]> record(ResourceDownloadManager manager) {
        List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());
        manager.mainHandler.manager = (TaskCallback) Proxy.newProxyInstance(TaskCallback.class.getClassLoader(),
                new Class[]{TaskCallback.class}, (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    if (args != null) {
                        Collections.addAll(call, args);
                    }
                    calls.add(call.toArray());
                    return method.invoke(manager, args);
                });
        return calls;
    }

    static Object[] firstCall(List<Object[]> calls, String name) {
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    return call;
                }
            }
        }
        return null;
    }

    /** SimpleWebServer on 127.0.0.1 that records each Range header and can send slowly. */
    static final class Cdn extends SimpleWebServer {
        final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        volatile long delayMs;

        Cdn(int port, File dir) throws IOException {
            super("127.0.0.1", port, dir, true);
            start();
        }

        @Override
        public Response serve(IHTTPSession session) {
            ranges.add(session.getHeaders().get("range"));
            Response response = super.serve(session);
            if (delayMs > 0 && response.getData() != null) {
                response.setData(new FilterInputStream(response.getData()) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        try {
                            Thread.sleep(delayMs);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        return super.read(b, off, Math.min(len, 8192));
                    }
                });
            }
            return response;
        }
    }
}
