package rock.paper.scissors.download;

/**
 * A download error as it crosses to the screen in a Bundle: the error code and what caused it.
 */
public final class SerializableException extends Exception {
    public final int errorCode;
    public final Exception cause;

    public SerializableException(int errorCode, Exception cause) {
        super("download error " + errorCode, cause);
        this.errorCode = errorCode;
        this.cause = cause;
    }
}
