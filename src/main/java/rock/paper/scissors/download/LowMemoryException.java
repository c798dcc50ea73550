package rock.paper.scissors.download;

import java.io.IOException;

/**
 * Too little free space to unzip the packs.
 */
public final class LowMemoryException extends IOException {
    public LowMemoryException(long needed, long free) {
        super("need " + needed + " bytes, " + free + " free");
    }
}
