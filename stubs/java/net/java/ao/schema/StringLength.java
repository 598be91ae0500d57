// Stand-in for ActiveObjects' StringLength annotation, which activeobjects 0.8.2 lacks.
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {
    int UNLIMITED = -1;

    int value();
}
