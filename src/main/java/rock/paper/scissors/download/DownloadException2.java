/*
 * Checked exception type with no fields or message of its own.
 */
package rock.paper.scissors.download;

public final class DownloadException2 extends Exception {
}
