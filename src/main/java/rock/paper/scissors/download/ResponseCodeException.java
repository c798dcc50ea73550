package rock.paper.scissors.download;

import java.io.IOException;

/**
 * An HTTP answer whose code ends the download; the message is the code.
 */
public final class ResponseCodeException extends IOException {
    public ResponseCodeException(String message) {
        super(message);
    }
}
