/*
 * Runtime-retained annotation for fields, readable by reflection; its delete flag is true unless
 * set to false.
 */
package motivation.reflectly.real4dwallpaper.db.func.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface McField {

  boolean delete() default true;
}
