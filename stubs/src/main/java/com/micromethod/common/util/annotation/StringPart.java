// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that CodeUtils.toStringByAnnotation shows.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StringPart
{
}
