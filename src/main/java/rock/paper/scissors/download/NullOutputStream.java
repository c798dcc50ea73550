package rock.paper.scissors.download;

/**
 * Byte sink that reports every write as complete without keeping the bytes.
 **/
public final class NullOutputStream implements ByteWriter
{
	public NullOutputStream()
	{
		
	}
	
	public static NullOutputStream INSTANCE;

	@Override
	public int write(byte[] bytes, int offset, int len)
	{
		// Returning len makes every write count as complete. The bytes are discarded.
		return len;
	}

	public NullOutputStream(int ignored)
	{
		
	}
}
