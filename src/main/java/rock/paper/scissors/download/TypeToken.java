package rock.paper.scissors.download;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures T from a subclass's generic superclass, so the full generic type survives erasure.
 */
public abstract class TypeToken<T> {
    public final Type type;

    protected TypeToken() {
        this.type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
