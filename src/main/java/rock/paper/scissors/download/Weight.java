/*
 * Runtime-retained annotation carrying a single required double, readable through reflection.
 */
package rock.paper.scissors.download;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Weight {
    double value();
}
