/*
 * Runtime-visible annotation naming a converter class, with nullSafe defaulting to true.
 */
package rock.paper.scissors.download;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TypeConverter {
    public Class value();

    public boolean nullSafe() default true;
}
