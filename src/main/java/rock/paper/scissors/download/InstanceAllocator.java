package rock.paper.scissors.download;

/**
 * Creates an instance of a class.
 */
public abstract class InstanceAllocator {
    public abstract Object newInstance(Class type);
}
