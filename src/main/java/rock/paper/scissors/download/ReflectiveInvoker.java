/*
 * ClassHandler that validates a class and then calls a stored static method with that class and a
 * stored int.
 */
package rock.paper.scissors.download;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectiveInvoker extends ClassHandler {
    public final Method method;
    public final int argument;

    public ReflectiveInvoker(Method method, int argument) {
        this.method = method;
        this.argument = argument;
    }

    @Override
    public final Object handle(Class clazz) throws IllegalAccessException, InvocationTargetException {
        ClassHandler.validate(clazz);
        Object[] args = new Object[]{clazz, argument};
        // The null receiver needs a static method; the int is boxed to Integer, and exceptions
        // thrown by the method arrive wrapped in InvocationTargetException.
        return method.invoke(null, args);
    }
}
