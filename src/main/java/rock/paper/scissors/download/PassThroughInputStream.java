/*
 * Adds nothing to DelegatingInputStream; its constructor leaves the source null.
 */
package rock.paper.scissors.download;

public final class PassThroughInputStream extends DelegatingInputStream {
    protected PassThroughInputStream() {
        super(null);
    }
}
