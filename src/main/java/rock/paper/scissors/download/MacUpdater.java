/*
 * Wraps a javax.crypto Mac with a byte buffer, so callers can collect data first and later feed
 * all of it except a trailing part into the MAC.
 */
package rock.paper.scissors.download;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

@SuppressWarnings("all")
public final class MacUpdater {

    private final static int SLIDING_BLOCK_SIZE = 16;
    public final Mac mac;

    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);

    public final int macLength;

    public MacUpdater(String algorithm) {
        try {
            mac = Mac.getInstance(algorithm);
            macLength = mac.getMacLength();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked exception, so construction fails at
            // once.
            throw new RuntimeException(e);
        }
    }

    // Feeds the buffered bytes, except the last 'tail' ones, into the MAC in 16-byte chunks and clears the buffer.
    public final void updateMacExcludingTail(int tail) {
        // The caller must have initialised mac with mac.init, because Mac.update throws
        // IllegalStateException otherwise.
        byte[] blocks = buffer.toByteArray();
        // Example: with 40 buffered bytes and a tail of 10, effectiveSize is 30, giving updates of
        // 16 and 14 bytes. If the tail is at least the buffer size, nothing is fed.
        int effectiveSize = blocks.length - tail;
        for (int offset = 0; offset < effectiveSize; offset += SLIDING_BLOCK_SIZE) {
            int endIndexOfBlock = offset + SLIDING_BLOCK_SIZE;
            int length = endIndexOfBlock <= effectiveSize
                    ? SLIDING_BLOCK_SIZE : (effectiveSize - offset);
            mac.update(blocks, offset, length);
        }
        // The excluded tail bytes are cleared along with the rest and are not kept for the next
        // call.
        buffer.reset();
    }
}
