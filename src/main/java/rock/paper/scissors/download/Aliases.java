/*
 * Runtime-retained annotation carrying one required name and optional alternate names.
 */
package rock.paper.scissors.download;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Aliases {
    String value();

    /**
     * Defaults to an empty array when omitted.
     */
    String[] alternate() default {};
}
