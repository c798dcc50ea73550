/*
 * Immutable holder pairing an int size with a boolean flag.
 */
package rock.paper.scissors.download;

public final class IntBoolPair {
    public final int size;
    public final boolean enabled;

    public IntBoolPair(int size, boolean enabled) {
        this.size = size;
        this.enabled = enabled;
    }
}
