/*
 * Exception subtype that passes null to its superclass constructor.
 */
package rock.paper.scissors.download;

public final class ZipHeaderBase extends DownloadException
{
	protected ZipHeaderBase()
	{
		super(null);
	}
}
