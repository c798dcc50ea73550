/*
 * Strategy that maps a reflected field to the name used for it.
 */
package rock.paper.scissors.download;

import java.lang.reflect.Field;

public interface FieldNameResolver {

    String resolveName(Field field);
}
