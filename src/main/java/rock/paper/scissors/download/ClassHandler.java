package rock.paper.scissors.download;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Handles a class reflectively, and holds the static helpers that the download code shares.
 */
public abstract class ClassHandler {

    public abstract Object handle(Class clazz) throws IllegalAccessException, InvocationTargetException;

    /**
     * Refuses a class that can't be instantiated.
     */
    public static void validate(Class clazz) {
        if (Modifier.isInterface(clazz.getModifiers())) {
            throw new UnsupportedOperationException("Interface can't be instantiated! Interface name: " + clazz.getName());
        }
    }

    /**
     * A stable name for a text: the hex MD5 digest, 32 characters.
     */
    public static String deriveName(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Speed in KB/s, then the downloaded and total sizes in whole megabytes, rounded:
     * "12.34KB/s (1MB / 2MB)".
     */
    public static String formatProgress(int percent, float speed, long totalBytes) {
        long total = Math.max(totalBytes, 0L);
        int downloadedMb = Math.round(total * (percent / 100.0F) / 1024.0F / 1024.0F);
        int totalMb = Math.round(total / 1024.0F / 1024.0F);
        return String.format(Locale.US, "%.2fKB/s (%dMB / %dMB)", speed, downloadedMb, totalMb);
    }

    public static void log(TaskRequest request, String text) {
        android.util.Log.d("ResourceDownload", "[" + request.getFileName() + "] " + text);
    }

    /**
     * Read-write where the file may be written, read-only elsewhere.
     */
    public static String getMode(File file) {
        return file.canWrite() ? "rw" : "r";
    }
}
