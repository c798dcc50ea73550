/*
 * Lists the three operations a source must supply: reading into a slice of a buffer, closing, and
 * pushing one byte back onto a given PushbackInputStream.
 */
package rock.paper.scissors.download;

import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * The stream a DelegatingInputStream reads from.
 */
public interface SourceStream {
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    void unread(PushbackInputStream stream, int b) throws IOException;
}
