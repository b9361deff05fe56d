package io.mend.core.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type whose names are used at run time (JSON dtos, reflection-built environment variable
 * names), so that an obfuscator keeps them; the value says why.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface DoNotObfuscate {
    /**
     * Defaults to empty. With CLASS retention the mark stays in class files for bytecode tools but
     * cannot be read by reflection.
     */
    String value() default "";
}
