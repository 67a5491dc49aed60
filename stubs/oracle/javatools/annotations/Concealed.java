/*
 * Stand-in for oracle.javatools.annotations.Concealed: marks API that is public for technical
 * reasons only.
 */
package oracle.javatools.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Concealed
{
  String value() default "";
}
