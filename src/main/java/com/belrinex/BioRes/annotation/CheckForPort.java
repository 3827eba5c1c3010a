/*
 * Method marker with SOURCE retention, so the compiler discards it and it has no runtime effect.
 */
package com.belrinex.BioRes.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ ElementType.METHOD })
public @interface CheckForPort {
}
