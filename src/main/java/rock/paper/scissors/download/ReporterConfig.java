/*
 * Is a plain mutable holder for a single int, majorVersion, with no logic of its own.
 */
package rock.paper.scissors.download;

public final class ReporterConfig {
    public int majorVersion;
}
