package rock.paper.scissors.download;

/**
 * <p>The {@code LocalFileHeader} class represents a local file header.
 */
public final class LocalFileHeader extends DownloadInfo
{
	/**
	 * Sets type at construction, so every instance reports LOCAL_FILE_HEADER.
	 */
	public LocalFileHeader()
	{
		type = ExtraDataType.LOCAL_FILE_HEADER;
	}
}
