package rock.paper.scissors.download;

/**
 * Takes bytes and returns how many it accepted.
 */
public interface ByteWriter {
    int write(byte[] bytes, int offset, int len);
}
