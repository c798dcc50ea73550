/*
 * Checked I/O exception type that adds no state or message.
 */
package rock.paper.scissors.download;

import java.io.IOException;

public final class StreamException extends IOException
{
}
