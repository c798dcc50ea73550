package rock.paper.scissors.download;

import java.lang.reflect.AccessibleObject;

/**
 * Opens a reflective member for access.
 */
public abstract class AccessorBase {
    public abstract void makeAccessible(AccessibleObject ao);
}
