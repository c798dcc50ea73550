package rock.paper.scissors.download;

import java.lang.reflect.AccessibleObject;

/**
 * Makes reflective members accessible through setAccessible.
 */
public final class DirectAccessor extends AccessorBase {
  @Override public final void makeAccessible(AccessibleObject ao) {
  	// If the runtime refuses access, the exception reaches the caller.
  	ao.setAccessible(true);
  }
}
