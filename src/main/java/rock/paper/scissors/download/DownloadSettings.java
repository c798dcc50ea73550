/*
 * An empty final class that declares no fields or behaviour.
 */
package rock.paper.scissors.download;

public final class DownloadSettings {
}
