package rock.paper.scissors.download;

/**
 * Object allocator that refuses every allocation.
 */
public final class UnsupportedAllocator extends InstanceAllocator {
   @Override
   public final Object newInstance(Class type)
   	{
   	// Always throws, and the message names the requested type.
   	throw new UnsupportedOperationException("Cannot allocate " + type);
   	}
}
