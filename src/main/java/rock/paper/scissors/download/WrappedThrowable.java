/*
 * Throwable that holds another throwable in its own field and prints as that throwable's toString.
 */
package rock.paper.scissors.download;

public final class WrappedThrowable extends Throwable{
    public final Throwable cause;

    public WrappedThrowable(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public final String toString() {
        return this.cause.toString();
    }
}
