package rock.paper.scissors.download;

import java.io.Writer;

/**
 * A Writer for writers that produce no text: any use of it is a programming error.
 */
public final class UnwritableWriter extends Writer {
    @Override
    public final void write(char[] buffer, int offset, int length) {
        throw new AssertionError();
    }

    @Override
    public final void flush() {
        throw new AssertionError();
    }

    @Override
    public final void close() {
        throw new AssertionError();
    }
}
