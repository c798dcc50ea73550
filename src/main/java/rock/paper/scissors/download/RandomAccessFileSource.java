/*
 * Stream source that reads a file through a RandomAccessFile, opened with the mode
 * ClassHandler.getMode picks for that file. open moves the file pointer to a record's offset so
 * the next reads start there. Each read passes straight through to the file and returns -1 at end
 * of file.
 */
package rock.paper.scissors.download;

import java.io.File;
import java.io.IOException;

public final class RandomAccessFileSource extends AbstractStreamSource {
    public final java.io.RandomAccessFile randomAccessFile;

    public RandomAccessFileSource(File file) throws IOException {
        this.randomAccessFile = new java.io.RandomAccessFile(file, ClassHandler.getMode(file));
    }

    @Override
    public final void close() throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.close();
        }
    }

    @Override
    public final void open(CentralDirectoryRecord centralDirectoryRecord) throws IOException {
        // Seeking reads nothing; a negative offset makes RandomAccessFile throw IOException.
        randomAccessFile.seek(centralDirectoryRecord.offset);
    }

    @Override
    public final int read() throws IOException {
        return randomAccessFile.read();
    }

    @Override
    public final int read(byte[] buf) throws IOException {
        // Reads up to buf.length bytes at the current position and may return fewer.
        return read(buf, 0, buf.length);
    }

    @Override
    public final int read(byte[] buf, int off, int len) throws IOException {
        return randomAccessFile.read(buf, off, len);
    }
}
