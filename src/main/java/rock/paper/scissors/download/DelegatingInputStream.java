/*
 * Adapts a SourceStream to java.io.InputStream. Every read form funnels into the three-argument
 * read, which forwards to the source, and close and unread forward to it as well. readHeader
 * consumes nothing and returns 0 unless a subclass overrides it.
 */
package rock.paper.scissors.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public abstract class DelegatingInputStream extends InputStream {
    public final byte[] singleByte = new byte[1];
    public final SourceStream source;

    public DelegatingInputStream(SourceStream source) {
        super();
        this.source = source;
    }

    @Override
    public void close() throws IOException {
        this.source.close();
    }

    public int readHeader(PushbackInputStream stream) throws IOException {
        return 0;
    }

    public void unread(PushbackInputStream stream, int b) throws IOException {
        this.source.unread(stream, b);
    }

    @Override
    public int read() throws IOException {
        byte[] singleByte = this.singleByte;
        // Reads through read(byte[]), which becomes read(singleByte, 0, 1). Masking with 0xFF
        // turns a stored byte of -1 into 255, so -1 is returned only at end of stream.
        return read(singleByte) == -1 ? -1 : singleByte[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return this.source.read(buffer, offset, length);
    }
}
